// Stand-in for the Umeng social SDK's request type (com.umeng.socialize.bean.RequestType), which
// cannot be had here.
package com.umeng.socialize.bean;

public enum RequestType {
	SOCIAL
}
