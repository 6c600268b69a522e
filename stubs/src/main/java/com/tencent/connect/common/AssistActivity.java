// Stand-in for the Tencent Open SDK's AssistActivity (com.tencent.connect.common.AssistActivity), which
// cannot be had here: the SDK starts it for a result to reach the QQ client, and it gives the client's
// answer back as its result to the activity that started it.
package com.tencent.connect.common;

import android.app.Activity;
import android.os.Bundle;

public class AssistActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns its own intent, never asking the QQ client.
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
