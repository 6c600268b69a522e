/*
 * Connects the plugin framework to Twitter through twitter4j: OAuth login in a web dialog, saving
 * the resulting account through KTSNSUtils, loading the user's profile, and posting a status with
 * an optional image. onCreate must run first, because it loads resources, records configuration
 * errors and builds the static client. startOAuth and fetchAccessToken share that client and the
 * static requestToken, while fetchUser and PostStatusTask build their own clients from the saved
 * account. authorize, postStatus and requestUserInfo first pass checkAvailability, then either
 * reuse a saved account or run startOAuth with a callback that continues the original action.
 * Network calls run on new threads or an AsyncTask, the dialog is shown on the main looper, and
 * results return through the KTPluginExecutor dispatch methods.
 */
package com.lanvotec.plugin.sns.twitter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.KTPluginExecutor.Callback;
import com.lanvotec.plugin.sns.KTPluginSnsBase;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.plugin.sns.KTSNSUtils;
import com.lanvotec.plugin.sns.twitter.res.R;
import com.lanvotec.plugin.sns.ui.KTPlaySnsAuthDialog;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class KTPluginTwitter extends KTPluginSnsBase {
	private static final String[] EMPTY_STRINGS = new String[0];
	private static final String LOG_TAG = "KTPluginTwitter";
	private String appKey, appSecret, callbackUrl;
	/**
	 * Static, so every instance shares it; initTwitter replaces it on each onCreate, and
	 * startOAuth and fetchAccessToken both use it for one login.
	 */
	private static Twitter twitter;
	/**
	 * Written by startOAuth's worker thread and read by the dialog handler and fetchAccessToken,
	 * so the verifier is exchanged against whichever request token was stored most recently.
	 */
	private static RequestToken requestToken;
	/**
	 * Computed once in onCreate with a null callback, so it can hold both the metadata error and
	 * the permission error.
	 */
	private ArrayList<KTPluginError> integrationErrors;
	/**
	 * checkConfiguration tests each of these names, and initTwitter reads the same three names
	 * into the key, secret and callback URL fields.
	 */
	private static final String[] metaDataKeys = {
		"TWITTER_APPKEY", "TWITTER_APPSECRET", "TWITTER_CALLBACKURL"
	};

	private static final String[] requiredPermissions = {
			"android.permission.INTERNET"
			,"android.permission.ACCESS_NETWORK_STATE"
			,"android.permission.ACCESS_WIFI_STATE"
	};
	
	/**
	 * Built on the first property call and never rebuilt, so later resource or locale changes are
	 * not picked up.
	 */
	private HashMap<String, Object> properties;
	/**
	 * Set in onCreate; PostStatusTask uses it to reload the saved account and to build its error.
	 */
	private Context context;

	public KTPluginTwitter() {
	}

	@Override
	public void onCreate(Context context) {
		// Must come before checkConfiguration, which reads string resources through R.
		R.init(context);
		integrationErrors = checkConfiguration(context, null);
		this.context = context;
		// Runs after the configuration check, so the client is built even when keys are missing;
		// the availability checks then stop any call that would use it.
		initTwitter(context);
	}
	
	@Override
	public void clearAuthorization(Context context, HashMap params, Callback callback) {
		// Only the saved account is removed; the shared client's token is reset anyway by the next
		// startOAuth. The callback is called directly, on the caller's thread.
		KTSNSUtils.clearAuthorization(context, getName(context));
		if(callback != null) {
			callback.onExecutionSuccess(null);
		}
	}

	@Override
	public KTSNSAccount account(Context context, HashMap params, Callback callback) {
		// postStatus and loadOrAuthorize treat a null result here as "not logged in" and start
		// OAuth.
		return KTSNSUtils.loadAccount(context, getName(context));
	}

	@Override
	public boolean authorize(Context context, HashMap params, Callback callback) {
		KTLog.d(LOG_TAG, "authorize....");
		// On failure checkAvailability has already reported the error to the callback.
		if(!checkAvailability(context, params, callback)) {
			return false;
		}
		// The result only says the login thread started; the account arrives later through the
		// callback.
		return startOAuth(context, callback);
	}
	@Override
	public boolean postStatus(final Context context, final HashMap params, final Callback callback) {
		KTLog.d(LOG_TAG, "postStatus....");
		if(!checkAvailability(context, params, callback)) {
			return false;
		}
		// A saved account is used as is; without one the login runs first and its account is
		// passed on to sendStatus.
		final KTSNSAccount account = KTSNSUtils.loadAccount(context, getName(context));
		if(null != account) {
			sendStatus(context, params, account, callback);
		} else {
			startOAuth(context, new Callback() {
				
				@Override
				public void onExecutionSuccess(Object res) {
					if(res != null && res instanceof KTSNSAccount) {
						sendStatus(context, params, (KTSNSAccount) res, callback);
					}
					
				}
				
				@Override
				public void onExecutionFailure(KTPluginError e) {
					KTPluginExecutor.dispatchExecutionFailure(callback, e);
					
				}
			});
		}

		// True means the work was started, not that the post succeeded.
		return true;
	}

	@Override
	public void requestUserInfo(Context context, HashMap params, Callback callback) {
		KTLog.d(LOG_TAG, "requestUserInfo...");
		if(!checkAvailability(context, params, callback)) {
			return;
		}
		// Whether a saved account was used or a login started, the user arrives through the
		// callback.
		loadOrAuthorize(context, callback);
	}

	@Override
	public String localizedName(Context context) {
		return localizedName(context, null, null);
	}

	@Override
	public String localizedName(Context context, HashMap params, Callback callback) {
		return context.getString(R.string.localized_name);
	}

	@Override
	public Drawable localizedIcon(Context context, HashMap params, Callback callback) {
		if (context != null) {
			// With no params the icon is always returned.
			if (params == null) {
				return context.getResources().getDrawable(R.drawable.icon);
			}
			String size = (String) params.get("size");
			String target = (String) params.get("target");
			// The icon is returned only for size "medium" when target is empty or equals this
			// plugin's name; for example size "small", or target set to another network's name,
			// gives null.
			boolean userDefault = TextUtils.isEmpty(target) || target.equals(getName(context));
			if (userDefault && "medium".equals(size)) {
				return context.getResources().getDrawable(R.drawable.icon);
			}
		}
		return null;
	}

	@Override
	public String region(Context context, HashMap params, Callback callback) {
		return context.getString(R.string.region);
	}

	@Override
	public String[] shareableTargets(Context context, HashMap params, Callback callback) {
		return context.getResources().getStringArray(R.array.shareable_targets);
	}

	@Override
	public boolean checkAvailability(Context context, HashMap params, Callback callback) {
		// With a non-null callback, checkConfiguration reports the first error it finds and stops,
		// so the network check runs only when configuration is complete.
		if(!checkConfiguration(context,callback).isEmpty()) {
			return false;
		}
		if(!SysUtils.isNetworkAvailable(context)) {
			if(callback != null) {
				String failureReason = context.getString(R.string.network_error_failure_reason);
				String description = context.getString(R.string.network_error_description);
				String recoverySuggestion = context.getString(R.string.network_error_recovery_suggestion);
				KTPluginError e =  new KTPluginError(11009, description, failureReason, recoverySuggestion, context);
				KTPluginExecutor.dispatchExecutionFailure(callback, e);
			}
			return false;
		}

		return true;
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.plugin_name);
	}

	@Override
	public String getCategory(Context context) {
		return context.getString(R.string.category);
	}

	@Override
	public int getPriority(Context context) {
		return context.getResources().getInteger(R.integer.priority);
	}

	@Override
	public String getVersion(Context context) {
		return context.getString(R.string.version);
	}

	@Override
	public Object property(Context context, String key) {
		// The three values are read from resources once and cached for all later keys.
		if(properties == null) {
			properties = new HashMap<String, Object>();
			properties.put("region", region(context, null, null));
			properties.put("image.type", context.getString(R.string.image_type));
			properties.put("image.path.type", context.getString(R.string.image_path_type));
		}
		return properties.get(key);
	}

	@Override
	public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
		// Returns the list built in onCreate, or null if onCreate has not run.
		return integrationErrors;
	}
	

	/*****************
	 * private
	 *****************/
	private void initTwitter(Context context){
		// Each value is read at most once per instance, but the client below is rebuilt on every
		// call and gets the current values.
		if(null == appKey) {
			appKey = SysUtils.getMetaData(context, "TWITTER_APPKEY");
		}
		if(null == appSecret) {
			appSecret = SysUtils.getMetaData(context, "TWITTER_APPSECRET");
		}
		if(null == callbackUrl) {
			callbackUrl = SysUtils.getMetaData(context, "TWITTER_CALLBACKURL");
		}
		
		// The client starts with only the consumer key and secret; tokens are set later by the
		// login steps.
		TwitterFactory factory = new TwitterFactory();
		twitter = factory.getInstance();
		twitter.setOAuthConsumer(appKey, appSecret);
	}

	private void storeAccount(Context context, KTSNSAccount account) {
		KTSNSUtils.saveAccount(context, account, getName(context));
	}


	//**** oauth

	private boolean startOAuth(final Context context, final Callback callback) {
		// The request-token call goes over the network, which Android does not allow on the main
		// thread, so it runs on its own thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Clears any access token that an earlier login left on the shared client, so the
					// request-token call starts a new login rather than reusing a previous user's
					// token.
					twitter.setOAuthAccessToken(null);
					// The callback URL is sent so Twitter redirects there after approval; the
					// dialog is given the same URL to recognise that redirect.
					requestToken = twitter.getOAuthRequestToken(callbackUrl);
				} catch (TwitterException e) {
					KTLog.e(LOG_TAG, "get token error: " + e.getErrorMessage());
					KTPluginError ktError = new KTPluginError(11007,"", "","", context);
					KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
					e.printStackTrace();
					return;
				}
				if (null != requestToken) {
					// A Handler on the main looper makes handleMessage, and so the dialog, run on
					// the UI thread; the single message sent below triggers it once.
					new Handler(context.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							KTLog.v(LOG_TAG, "start oauth dialog...");
							String url = requestToken.getAuthenticationURL();
							if (TextUtils.isEmpty(url)) {
								KTLog.e(LOG_TAG, "get authentication url null");
							}
							// The context is cast to Activity, so the caller must pass an Activity
							// when no account is saved.
							KTPlaySnsAuthDialog ktDialog = new KTPlaySnsAuthDialog(
									(Activity) context, url, callbackUrl, new KTPluginExecutor.Callback() {
										@Override
										public void onExecutionSuccess(Object res) {
											if (null != res && res instanceof Uri) {
												Uri uri = (Uri) res;
												// the query holds the oauth token and verifier, so it is left out of the log
												KTLog.v(LOG_TAG, "callback uri: " + uri.buildUpon().clearQuery().build().toString());
												// A verifier in the callback query means the user
												// approved and the request token can be exchanged.
												if (uri.getQueryParameter("oauth_verifier") != null) {
													fetchAccessToken(context, uri, callback);
												} else {
													// the user denied access: the callback carries denied= and no verifier
													KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005, "", "", "", context));
												}
											}
										}
										@Override
										public void onExecutionFailure(KTPluginError e) {
											KTPluginExecutor.dispatchExecutionFailure(callback, e);

										}
									});
							ktDialog.show();
						}
					}.sendMessage(new Message());
				} else {
					String message = "get token error: twitter oauth request token null";
					KTLog.e(LOG_TAG, message);
					KTPluginError ktError = new KTPluginError(11007,message,"", "", context);
					KTPluginExecutor.dispatchExecutionFailure(callback, ktError);
				}
			}
		}).start();
		// Returns before the login finishes; every outcome is reported through the callback.
		return true;

	}
	private void fetchAccessToken(final Context context, final Uri uri, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
						try {
							// This exchange needs the requestToken stored by startOAuth and the
							// shared client that requested it.
							AccessToken accessToken = twitter.getOAuthAccessToken(requestToken,
									uri.getQueryParameter("oauth_verifier"));
							KTSNSAccount account = new KTSNSAccount();
							account.setAccessToken(accessToken.getToken());
							account.setSnsId(getName(context));
							// The numeric user id is turned into a string by concatenation, as
							// KTSNSAccount stores text.
							account.setUserId(accessToken.getUserId() + "");
							account.setAccessTokenSecret(accessToken.getTokenSecret());
							// OAuth 1.0a access tokens have no refresh token, so an empty string
							// is stored.
							account.setRefreshToken("");

							//persist accounts
							storeAccount(context, account);

							// The account goes to the caller's callback, which in postStatus and
							// loadOrAuthorize continues with sending the status or loading the
							// user.
							KTPluginExecutor.dispatchExecutionSuccess(callback, account);
						} catch (TwitterException e) {
							KTLog.e(LOG_TAG,
									"get twitter oauth accesstoke error : code-" + e.getErrorCode() + " message-"
											+ e.getErrorMessage());
							KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007,
									"code-" + e.getErrorCode(), "msg-" + e.getErrorMessage(), "", context));
							e.printStackTrace();
						} catch (Exception e) {
							KTLog.e(LOG_TAG, "parse account error");
							KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006,
									"parse account error", "", "", context));
							e.printStackTrace();
						}
			}
		}).start();
	}
	/******
	 * user info
	 ******/
	private boolean loadOrAuthorize(final Context context, final Callback callback) {
		//load accounts
		KTSNSAccount account = KTSNSUtils.loadAccount(context, getName(context));
		// A saved account skips the login and goes straight to the profile request.
		if (null != account) { //get twitter user info
			fetchUser(context, account, callback);
			return true;
		} else {
			KTLog.v(LOG_TAG, "not auth, authorize.....");
			startOAuth(context, new Callback() {
				@Override
				public void onExecutionSuccess(Object res) {
					if(null != res && res instanceof KTSNSAccount) {
						
						KTSNSAccount account = (KTSNSAccount) res;//get twitter user info
						fetchUser(context, account, callback);
					} else {
						KTLog.e(LOG_TAG, "auth error");
						KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006,
								"auth error", "", "", context));
					}
				}
				@Override
				public void onExecutionFailure(KTPluginError e) {
					KTPluginExecutor.dispatchExecutionFailure(callback, e);
				}
			});
			// False tells the caller a login was started instead of using a saved account.
			return false;
		}
	}

	private void fetchUser(final Context context,
			final KTSNSAccount account,
			final Callback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// This sets the saved token on a client of its own, as posting does, so a login in
				// progress cannot change it; the next line reads that token back to get the user id.
				Twitter twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer(appKey, appSecret);
				twitter.setOAuthAccessToken(new AccessToken(account.getAccessToken(), account.getAccessTokenSecret()));
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken();
					KTSNSUser ktUser = new KTSNSUser();
					Long uId  = accessToken.getUserId(); 
					// The profile is looked up by the id taken from the token; name, screen name
					// and two avatar URLs are copied into the framework's user object.
					User twUser = twitter.showUser(uId);
					ktUser.setUserId(uId != null? uId + "": "");
					ktUser.setNickname(twUser.getName());
					ktUser.setScreenName(twUser.getScreenName());
					ktUser.setAvatarUrl(twUser.getProfileImageURL());
					ktUser.setLargeAvatarUrl(twUser.getBiggerProfileImageURLHttps());
					ktUser.setSnsType(getName(context));
					KTPluginExecutor.dispatchExecutionSuccess(callback, ktUser);
				} catch (TwitterException e) {
					KTLog.e(LOG_TAG,
							"get twitter oauth accesstoke error : code-" + e.getErrorCode() + " message-"
									+ e.getErrorMessage());
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007,
							"code-" + e.getErrorCode(), "msg-" + e.getErrorMessage(), "", context));
					e.printStackTrace();
				} catch (Exception e) {
					KTLog.e(LOG_TAG, "parse account error");
					KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11006,
							"parse account error", "", "", context));
					e.printStackTrace();
				}
			}
		}).start();

	}


	private void sendStatus(final Context context, final HashMap params,
			KTSNSAccount account, final Callback callback) {
		// postStatus only calls this with a non-null account, so the posting task reloads the
		// account itself.
		if(null != account) {
			Object title = params.get("title");
			Object content = params.get("content");
			Object statusUrl = params.get("url");
			Object image = params.get("image");
			// Title and url are required although only content and image are sent; params with
			// content and image but no url get the required-params error.
			if(null != title && null != content && null != statusUrl) {
				// The order content, image, callback matches how updateStatus reads params[0],
				// params[1] and params[2]; content must be a String.
				new PostStatusTask().execute(content, image, callback);
			} else {
				KTLog.e(LOG_TAG, "title | content | statusUrl null");
				KTPluginExecutor.dispatchExecutionFailure(callback, KTPluginError.requiredPramsMissedError(context));
			}
		}
	}

	/**
	 * An inner class, so it reads appKey, appSecret and context from the enclosing plugin.
	 */
	class PostStatusTask extends AsyncTask<Object, String, String> {
		/**
		 * Non-empty only after updateStatus got a reply, which is how deliverResult tells success
		 * from failure.
		 */
		private String statusText = null;
		private Callback callback;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected String updateStatus(Object... params){
			KTLog.d(LOG_TAG, "text > "+params[0]);
			String status = (String) params[0];
			Object image = params[1];
			// Kept in a field because the callback is needed later in onPostExecute, on the main
			// thread.
			callback = (Callback) params[2];
			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(appKey);
				builder.setOAuthConsumerSecret(appSecret);
				// The account is reloaded from storage; after a fresh login fetchAccessToken saved
				// it before dispatching, so it is present here.
				KTSNSAccount account = KTSNSUtils.loadAccount(context, getName(context));
				AccessToken accessToken = new AccessToken(account.getAccessToken(), account.getAccessTokenSecret());
				Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

				// With an image the limit is lower, leaving room for the media link Twitter adds.
				String checkedStatus = trimStatus(status, null != image);

				StatusUpdate statusUpdate = new StatusUpdate(checkedStatus);
				KTLog.v(LOG_TAG,"checked status: " + checkedStatus + " size: " + getWordCount(checkedStatus));
				if (null != image) {
					if (image instanceof String) {
						String strImg = (String) image;
						// Web URLs are streamed from the network; any other string is taken as a
						// local file path.
						if(strImg.startsWith("http://") || strImg.startsWith("https://")) {
							statusUpdate.setMedia("imageurl", new URL(strImg).openStream());
						} else {
							statusUpdate.setMedia(new File(strImg));
						}

					} else if (image instanceof Bitmap) {
						// A Bitmap is encoded as JPEG bytes before upload.
						statusUpdate.setMedia("image",new ByteArrayInputStream(BitmapUtil.bitmapToJpeg((Bitmap) image)));
					} else if (image instanceof byte[]) {
						statusUpdate.setMedia("image", new ByteArrayInputStream((byte[]) image));
					} else {
						// Other image types are logged and the text is posted without media.
						KTLog.e(LOG_TAG, "Unsupported image file format");
					}
				} else {
					KTLog.e(LOG_TAG,"image null");
				}
				twitter4j.Status response = twitter.updateStatus(statusUpdate);
				statusText = response.getText();
				KTLog.d(LOG_TAG, "text > " + statusText);
			} catch (TwitterException | IOException e) {
				// deliverResult reports the failure, as statusText stays empty
				KTLog.e(LOG_TAG, "Twitter Update Error", e);
			}
			// Returns the untrimmed input text, so on success the callback receives the original
			// content rather than the posted text.
			return status;
		}
		
		protected void deliverResult(String result) {
			if (!TextUtils.isEmpty(statusText)) {
				KTPluginExecutor.dispatchExecutionSuccess(callback, result);
				
			} else {
				KTLog.e(LOG_TAG, "Twitter Update Error");
				KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11007, "Twitter Update Error", "", "",
						context));
			}
		}

		@Override
		protected void onPostExecute(String result) {
			deliverResult(result);
		}

		@Override
		protected String doInBackground(Object... params) {
			return updateStatus(params);
		}
	}

	/******
	 * util methods
	 ******/

	private ArrayList<KTPluginError> checkConfiguration(Context context, Callback callback) {
		ArrayList<KTPluginError> res = new ArrayList<KTPluginError>();
		// Each missing key adds a line here; only whether the text is empty decides if the error
		// is added.
		String missingMetaDatas = "";
		for(String key : metaDataKeys) {
			String value = SysUtils.getMetaData(context, key);
			if(TextUtils.isEmpty(value)) {
				missingMetaDatas += key + '\n';
			}
		}
		if(!TextUtils.isEmpty(missingMetaDatas)) {
			String description = context.getString(R.string.metadata_error_description);
			String failureReason = context.getString(R.string.metadata_error_failure_reason);
			String recoverySuggestion = context.getString(R.string.metadata_error_recovery_suggestion);
			KTPluginError metaDataError =  new KTPluginError(11002, description, failureReason, recoverySuggestion, context);
			res.add(metaDataError);
			if(callback != null) {
				// The callback is called directly on the caller's thread, and the return skips the
				// permission check.
				callback.onExecutionFailure(metaDataError);
				return res;
			}
		}
		// The permission names are added to the failure reason one per line.
		List<String> notSetPermissions = SysUtils.checkPerssion(context,
				requiredPermissions);
		if (notSetPermissions != null && !notSetPermissions.isEmpty()) {
			String description = context.getString(R.string.permission_error_description);
			String failureReason = context.getString(R.string.permission_error_failure_reason);
			String recoverySuggestion = context.getString(R.string.permission_error_recovery_suggestion);
			for(String permission : notSetPermissions) {
				// For example, a missing INTERNET permission appends "android.permission.INTERNET"
				// and a newline to the resource text.
				failureReason += permission + '\n';
			}
			// Uses the same code 11002 as the metadata error; the two differ only in their texts.
			KTPluginError permissionError =  new KTPluginError(11002, description, failureReason, recoverySuggestion, context);
			res.add(permissionError);
			if(callback != null) {
				callback.onExecutionFailure(permissionError);
				return res;
			}
		}

		// An empty list means all metadata and permissions are present.
		return res;
	}

	/**
	 * 对要发送的文本进行截取返回
	 */
	private String trimStatus(String text, boolean hasImage) {
		String resultStatus = "";
		// The length is measured with getWordCount; 150 ASCII characters without an image count
		// 150, which is at least 140, so the first 137 characters plus "..." are sent, 140 in all.
		int maxCharacterLen = hasImage?117:140;
		if (getWordCount(text) >= maxCharacterLen) {
			// wide characters count twice, so the text may be shorter than the cut position
			resultStatus = text.substring(0, Math.min(text.length(), maxCharacterLen - 3));
			resultStatus += "...";
		} else {
			resultStatus = text;
		}
		return resultStatus;
	}

	/**
	 * 获取字符串的长度，汉字长度为2字节，ASCII字符长度为1字节
	 */
	public int getWordCount(String s) {
		int length = 0;
		// The loop steps by char, so a character outside the BMP is counted at its high surrogate
		// and again at its low surrogate, 2 each, giving 4; "aé中" gives 1 + 1 + 2 = 4.
		for (int i = 0; i < s.length(); i++) {
			int codePoint = Character.codePointAt(s, i);
			if (codePoint >= 0 && codePoint <= 255)
				length++;
			else
				length += 2;

		}
		return length;
	}

}
