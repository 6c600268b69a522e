/*
 * Offers QQ sign-in, sharing and user-info lookup to the plugin framework. It checks the device
 * and app setup, then hands each operation to KTPluginUmengQQActivity through an Intent whose
 * "action" extra names the operation. Each launch method stores the caller's Callback in the
 * static sSSOCallback just before starting the activity, and the activity reports through it, so a
 * newer launch replaces the callback of an earlier one. checkAvailability tests, in order, that QQ
 * is installed, the integration setup, the network and the SSO client, dispatching a coded error
 * to the callback if one is given. Share images are shrunk to a JPEG under 32 KB before going into
 * the Intent.
 */
package com.lanvotec.plugin.sns.qq;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.KTPluginExecutor.Callback;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.qq.resource.ResourceIds;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.utils.DeviceConfig;
import com.umeng.socialize.utils.OauthHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 基于友盟社会化组件的QQ插件，需要安装手机QQ。
 * 执行功能前用{@link DeviceConfig#isAppInstalled(String, android.content.Context)}
 * 检测手机QQ是否安装。
 */
public class KTPluginUmengQQ extends KTPluginSnsBase {

	/**
	 * Same descriptor string that KTPluginUmengQQActivity passes to UMServiceFactory to get its
	 * UMSocialService.
	 */
	public static final String DESCRIPTOR = "com.umeng.share";

	// 必需的meta-data
	private static final String[] requiredMetaDataKeys = new String[]{
			"QQ_APPID"
	};
	/**
	 * Passed to SysUtils.checkPerssion, and every permission it returns as unset is appended, one
	 * per line, to the failure reason of an 11002 error.
	 */
	private static final String[] requiredPermissions = new String[]{
			Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE
			, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Each class name is checked with SysUtils.checkActivity, and missing ones produce an 11002
	 * error.
	 */
	private static final String[] requiredActivities = new String[]{
			"com.lanvotec.plugin.sns.qq.KTPluginUmengQQActivity", "com.tencent.tauth" +
			".AuthActivity"
	};

	/**
	 * Built lazily on the first property() call and reused afterwards.
	 */
	private HashMap<String, Object> properties;

	/**
	 * ResourceIds.init has to run first because collectIntegrationErrors reads its error texts
	 * through ResourceIds. With a null callback nothing is dispatched and all three check groups
	 * run, so the stored list can hold up to three errors.
	 */
	@Override
	public void onCreate(Context context) {
		ResourceIds.init(context);
		integrationErrors = collectIntegrationErrors(context, null);
	}

	/**
	 * Hand-off from the launch methods to KTPluginUmengQQActivity, which reads it when the
	 * operation finishes. The share and user-info paths reset it to null, while the authorize path
	 * leaves it set.
	 */
	public static Callback sSSOCallback = null;

	@Override
	public boolean authorize(Context context, HashMap params, Callback
			callback) {
		// Returns false after the failure has already been dispatched. True only means the
		// activity was started, and the real result arrives later through the callback.
		if (!checkAvailability(context, null, callback)) {
			return false;
		}
		launchAuthActivity(context, callback);
		return true;
	}

	private void launchAuthActivity(Context context, Callback callback) {
		Intent intent = new Intent();
		intent.putExtra(KTPluginUmengQQActivity.KEY_ACTION, KTPluginUmengQQActivity
				.KEY_ACTION_AUTH);
		intent.setClass(context, KTPluginUmengQQActivity.class);
		sSSOCallback = callback;
		context.startActivity(intent);
	}

	@Override
	public boolean postStatus(Context context, HashMap params, Callback
			callback) {
		if (!checkAvailability(context, null, callback)) {
			return false;
		}
		KTLog.d("KTPluginUmengQQ","KTPluginShareSdk.postStatus");
		launchShareActivity(context, params, callback);

		return true;
	}

	/**
	 * The casts to String mean a non-String title, content or url throws ClassCastException. A
	 * missing key is stored as null in the bundle.
	 */
	private void launchShareActivity(Context context, HashMap params,
			Callback callback) {
		Intent intent = new Intent();
		intent.putExtra(KTPluginUmengQQActivity.KEY_ACTION, KTPluginUmengQQActivity
				.KEY_ACTION_SHARE);
		Bundle bundle = new Bundle();
		bundle.putString("title", (String) params.get("title"));
		bundle.putString("content", (String) params.get("content"));
		bundle.putString("url", (String) params.get("url"));
		Object image = params.get("image");
		if (image != null) {
			// An empty array means loadShareImage has already dispatched error 11003, so the
			// activity is not started. postStatus still returns true in that case.
			byte[] bytes = loadShareImage(context, image, callback);
			if (bytes.length <= 0) {
				return;
			}
			bundle.putByteArray("image", bytes);
		}
		intent.putExtras(bundle);
		intent.setClass(context, KTPluginUmengQQActivity.class);
		// The callback is stored only after the image has been read, so a failed image leaves the
		// previous sSSOCallback in place.
		sSSOCallback = callback;
		context.startActivity(intent);
	}


	/**
	 * Accepts a file path, a Bitmap or encoded bytes. Each is reduced through
	 * BitmapUtil.optimizeBitmap with 128 by 128, then encoded to JPEG and squeezed under 32 KB.
	 * Any other type leaves bitmap null.
	 */
	private static final byte[] loadShareImage(Context context, Object imageObject,
			Callback callback) {
		Bitmap bitmap = null;
		if (imageObject instanceof String) {
			String imgPath= (String)imageObject;
			if (!TextUtils.isEmpty(imgPath)) {
				bitmap = BitmapUtil.optimizeBitmap(imgPath,
						128,128);
			}else {
				KTLog.d("KTPluginUmengQQ", "image null");
			}
		} else if (imageObject instanceof Bitmap) {
			bitmap = BitmapUtil.optimizeBitmap((Bitmap) imageObject, 128, 128);
		} else if (imageObject instanceof byte[]) {
			bitmap = BitmapUtil.optimizeBitmap((byte[]) imageObject, 128, 128);
		}


		// 32 * 1024 = 32768 bytes is the largest image passed on to the share.
		byte[] bytes = compressToSize(BitmapUtil.bitmapToJpeg(bitmap), 32 * 1024);
		// Integer division rounds the size down to whole KB, so for example 20000 bytes logs as
		// 19.
		KTLog.e("KTPluginUmengQQ", "QQ Share(Size): " + bytes.length / 1024);
		// An empty array means no image could be read or compressToSize could not get under the
		// limit. That is reported as 11003, but the array is still returned.
		if (bytes != null && bytes.length <= 0 && callback != null) {
			KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11003, "", "", "", context));
		}
		return bytes;
	}


	/**
	 * 逐步降低JPEG质量压缩图片，直到小于maxSize
	 *
	 * @param maxSize   最大值,byte
	 */
	private static final byte[] compressToSize(byte[] imageByte, int maxSize) {
		boolean compress = false;
		KTLog.d("KTPluginUmengQQ", "cur Size = " + imageByte.length / 1024 + " KB");
		if (imageByte != null) {
			// Input below maxSize is returned unchanged at the end. Input of exactly maxSize bytes
			// is recompressed because the test is >=.
			if (imageByte.length >= maxSize) {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				Bitmap image = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
				int index = 1;
				double scale = 1;

				while (!compress && index <= 10) {
					// Quality falls geometrically as (int)(0.8^index * 100): 80, 64, 51, 40, 32,
					// 26, 20, 16, 13, 10 for index 1 to 10.
					scale = Math.pow(0.8, index);
					int quality = (int) (scale * 100);
					KTLog.d("KTPluginUmengQQ", "quality = " + quality);

					// Each pass encodes the originally decoded bitmap again, so losses from
					// earlier passes do not pile up.
					image.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
					byte[] result = outStream.toByteArray();
					KTLog.d("KTPluginUmengQQ", "QQ Thumb Size = " + result.length / 1024 +
							" KB");
					// Stops at the first quality whose output is strictly below maxSize. Otherwise
					// the stream is cleared, so after ten failed passes it is empty and an empty
					// array is returned.
					if (outStream != null && outStream.size() < maxSize) {
						compress = true;

					} else {
						outStream.reset();
						index++;
					}

				}

				if (outStream != null) {
					byte[] res = outStream.toByteArray();
					// The decoded bitmap is local to this method and is released once its bytes
					// have been taken.
					if (!image.isRecycled()) {
						image.recycle();
					}
					return res;
				}
			}
		}
		return imageByte;
	}

	/**
	 * Skips checkAvailability and starts the activity directly. The activity authorizes first when
	 * no QZone token is stored.
	 */
	@Override
	public void requestUserInfo(Context context, HashMap params, Callback
			callback) {
		KTLog.d("KTPluginUmengQQ","requestUserInfo");
		launchUserInfoActivity(context, callback);
	}

	private void launchUserInfoActivity(Context context, Callback callback) {
		Intent intent = new Intent();
		intent.putExtra(KTPluginUmengQQActivity.KEY_ACTION, KTPluginUmengQQActivity
				.KEY_ACTION_GETINFO);
		intent.setClass(context, KTPluginUmengQQActivity.class);
		sSSOCallback = callback;
		context.startActivity(intent);
	}

	@Override
	public void clearAuthorization(Context context, HashMap params, Callback
			callback) {
		// Removes the saved account under the platform name, the same key used when the activity
		// saves the account and when account() loads it.
		KTSNSUtils.clearAuthorization(context, getName(context));
		//清除友盟授权
		OauthHelper.remove(context, SHARE_MEDIA.QZONE);
		if (callback != null) {
			// Success is reported with a null result.
			KTPluginExecutor.dispatchExecutionSuccess(callback, null);
		}
	}

	@Override
	public KTSNSAccount account(Context context, HashMap params, Callback
			callback) {
		// Returns the account that KTPluginUmengQQActivity saved after a successful authorization,
		// looked up by platform name.
		return KTSNSUtils.loadAccount(context, getName(context));
	}

	@Override
	public String localizedName(Context context, HashMap params, Callback
			callback) {
		return context.getString(ResourceIds.string.localizedName);
	}

	@Override
	public Drawable localizedIcon(Context context, HashMap params, Callback
			callback) {
		// Null params give the default icon. Otherwise the icon is returned only when target is
		// empty or equals the platform name and size is "medium", ignoring case. For example
		// {"size":"small"} gives null.
		if (context == null) {
			return null;
		} else {
			if (params == null) {
				return context.getResources().getDrawable(ResourceIds.drawable.icon);
			} else {
				String size = (String) params.get("size");
				String target = (String) params.get("target");
				boolean userDefault = TextUtils.isEmpty(target) ||
						target.equals(getName(context));
				if (userDefault) {
					if ("medium".equalsIgnoreCase(size)) {
						return context.getResources().getDrawable(ResourceIds.drawable.icon);
					}
				}
				return null;
			}

		}
	}

	@Override
	public String region(Context context, HashMap params, Callback
			callback) {
		return context.getString(ResourceIds.string.region);
	}

	@Override
	public String[] shareableTargets(Context context, HashMap params,
			Callback callback) {
		if (null != context) {
			return context.getResources().getStringArray(ResourceIds.array.shareableTargets);
		}
		return null;
	}

	/**
	 * Static so the activity can get the same platform name. That name is the key for the saved
	 * account and the snsType of users.
	 */
	static String getPlatformName(Context context) {
		return context.getString(ResourceIds.string.platformName);
	}

	@Override
	public String getName(Context context) {
		return getPlatformName(context);
	}

	@Override
	public String getCategory(Context context) {
		return context.getString(ResourceIds.string.category);
	}

	@Override
	public int getPriority(Context context) {
		return context.getResources().getInteger(ResourceIds.integer.priority);
	}

	@Override
	public String getVersion(Context context) {
		return context.getString(ResourceIds.string.version);
	}

	/**
	 * context is used only on the first call, which fills the map. An unknown key returns null.
	 */
	@Override
	public Object property(Context context, String key) {
		if (properties == null) {
			properties = new HashMap<String, Object>();
			properties.put("region", "China");
			properties.put("image.type", context.getString(ResourceIds.string.imageType));
			properties.put("image.path.type", context.getString(ResourceIds.string.imagePathType));
		}
		return properties.get(key);
	}

	/**
	 * Filled in onCreate and null until onCreate has run.
	 */
	private ArrayList<KTPluginError> integrationErrors;

	@Override
	public ArrayList<KTPluginError> integrationError(Context context, HashMap<String,
			Object> params) {
		return integrationErrors;
	}

	public String localizedName(Context context) {
		return localizedName(context, null, null);
	}

	/**
	 * Checks run in this order and stop at the first failure. Only the install and network
	 * failures are dispatched here, while collectIntegrationErrors dispatches its own failures
	 * when given the callback.
	 */
	public boolean checkAvailability(Context context, HashMap params,
			Callback callback) {
		if (context == null) {
			return false;
		}
		//检测是否安装QQ
		if (!DeviceConfig.isAppInstalled("com.tencent.mobileqq", context)) {
			if (callback != null) {
				String description = context.getString(ResourceIds.string.appNotInstalledDescription);
				String failureReason = context.getString(ResourceIds.string.appNotInstalledReason);
				String recoverySuggestion = context.getString(ResourceIds.string.appNotInstalledSuggestion);
				KTPluginError ktError = new KTPluginError(11001, description, failureReason, recoverySuggestion,
						context);
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
			}
			return false;
		} else if (!collectIntegrationErrors(context, callback).isEmpty()) {
			return false;
		} else if (!SysUtils.isNetworkAvailable(context)) {
			if (callback != null) {
				String description = context.getString(ResourceIds.string.networkUnreachableDescription);
				String failureReason = context.getString(ResourceIds.string.networkUnreachableReason);
				String recoverySuggestion = context.getString(ResourceIds.string.networkUnreachableSuggestion);
				KTPluginError ktError = new KTPluginError(11009, description, failureReason, recoverySuggestion,
						context);
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
			}
			return false;
		} else {
			//检测QQ客户端是否可用
			String appid = SysUtils.getMetaData(context, "QQ_APPID");
			String appkey = SysUtils.getMetaData(context, "QQ_APPKEY");
			// context must be an Activity at this point, since it is cast.
			QZoneSsoHandler qqsso = new QZoneSsoHandler((Activity) context, appid, appkey);
			if (!qqsso.isClientInstalled()) {
				if (callback != null) {
					String description = context.getString(ResourceIds.string.appNotInstalledDescription);
					String failureReason = context.getString(ResourceIds.string.appNotInstalledReason);
					String recoverySuggestion = context.getString(ResourceIds.string.appNotInstalledSuggestion);
					KTPluginError ktError = new KTPluginError(11001, description, failureReason, recoverySuggestion,
							context);
					KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
				}
				return false;
			}
			else  if (!collectIntegrationErrors(context, callback).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * With a callback, the first failing group (metadata, then activities, then permissions) is
	 * dispatched and its single-error list returned at once. Without one, every group is checked.
	 * For example, a missing QQ_APPID plus a missing activity gives two 11002 errors.
	 */
	private ArrayList<KTPluginError> collectIntegrationErrors(Context context,
			Callback callback) {
		ArrayList<KTPluginError> errors = new ArrayList<KTPluginError>();
		//检查必要字段(MetaData)
		String missingMetaDatas = "";
		for (String key : requiredMetaDataKeys) {
			if (TextUtils.isEmpty(SysUtils.getMetaData(context, key))) {
				// Each missing key ends with '\n', so the names list one per line after the
				// failure-reason text.
				missingMetaDatas += key + '\n';
			}
		}
		if (!TextUtils.isEmpty(missingMetaDatas)) {
			String description = context.getString(ResourceIds.string.missingMetaDataDescription);
			String failureReason = context.getString(ResourceIds.string.missingMetaDataReason);
			String recoverySuggestion = context.getString(ResourceIds.string.missingMetaDataSuggestion);
			KTPluginError ktError = new KTPluginError(11002, description, failureReason + missingMetaDatas,
					recoverySuggestion, context);
			errors.add(ktError);
			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
				return errors;
			}
		}

		//检查必要的Activity
		String missingActivities = "";
		for (String key : requiredActivities) {
			if (!SysUtils.checkActivity(context, key)) {
				missingActivities += key + '\n';
			}
		}
		if (!TextUtils.isEmpty(missingActivities)) {
			String description = context.getString(ResourceIds.string.missingActivityDescription);
			String failureReason = context.getString(ResourceIds.string.missingActivityReason);
			String recoverySuggestion = context.getString(ResourceIds.string.missingActivitySuggestion);
			KTPluginError ktError = new KTPluginError(11002, description, failureReason + missingActivities,
					recoverySuggestion, context);
			errors.add(ktError);
			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
				return errors;
			}
		}

		//检查权限
		List<String> notSetPermissions = SysUtils.checkPerssion(context,
				requiredPermissions);
		if (notSetPermissions != null && !notSetPermissions.isEmpty()) {
			String description = context.getString(ResourceIds.string.missingPermissionDescription);
			String failureReason = context.getString(ResourceIds.string.missingPermissionReason);
			String recoverySuggestion = context.getString(ResourceIds.string.missingPermissionSuggestion);
			for (String permission : notSetPermissions) {
				failureReason += permission + '\n';
			}
			KTPluginError ktError = new KTPluginError(11002, description, failureReason, recoverySuggestion,
					context);
			errors.add(ktError);
			if (callback != null) {
				KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
				return errors;
			}
		}

		return errors;
	}
}
