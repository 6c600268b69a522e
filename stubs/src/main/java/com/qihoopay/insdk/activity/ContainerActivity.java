// Stand-in for the Qihoo 360 SDK's screen container (com.qihoopay.insdk.activity.ContainerActivity),
// which cannot be had here: only the target class of the login intent; Matrix answers the login.
package com.qihoopay.insdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
