/*
 * A single static slot, where each new assignment replaces the listener set before it.
 */
package com.lanvotec.plugin.sns.weixin;

/**
 * The listener set by the last ShareSDK WeChat share; KTShareSdkWXCallbackActivity forwards to it.
 */
public class WXListenerHolder {
	public static WXMessageListener listener;
}
