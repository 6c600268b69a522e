/*
 * Runs one plugin action taken from the launch intent and reports the outcome as text. The intent
 * names a plugin class, an action and a params bundle. The plugin is built by reflection, or
 * reused from a static cache keyed by class name that outlives each activity, and is then bound to
 * this activity through onCreate. Every outcome goes through answer, which prints it, appends it
 * to output and sets answered: a callback result, a synchronous return value, the describe report
 * or an error. Callers poll isAnswered and then read output.
 */
package com.lanvotec.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTPluginSnsBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The game SDK's part, and no more: creates the plugin named by the launch intent (once per
 * process, as the game SDK keeps its plugins), calls onCreate(this), runs one action with the
 * intent's params and prints what comes back.
 */
public class HostActivity extends Activity {
	/**
	 * Intent extra keys read by onCreate; TestHost.run fills the same three.
	 */
	public static final String EXTRA_PLUGIN = "plugin";
	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_PARAMS = "params";

	/**
	 * Keys passed one at a time to plugin.property in describe, each printed as a "property key:
	 * value" line.
	 */
	private static final String[] PROPERTIES = {"region", "image.type", "image.path.type",
			"isChannel", "sns_sdk_type"};

	/** The plugins created so far, by class name. */
	private static final Map<String, KTPluginSnsBase> plugins = new HashMap<String, KTPluginSnsBase>();

	/**
	 * Stays null when the intent names no plugin or the class cannot be built.
	 */
	private KTPluginSnsBase plugin;
	private final StringBuilder output = new StringBuilder();
	/**
	 * Set by answer and never cleared; stays false when onCreate returns early because no plugin
	 * extra was given.
	 */
	private boolean answered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String className = intent.getStringExtra(EXTRA_PLUGIN);
		// An intent without a plugin extra, as TestHost.host builds it, leaves this activity as a
		// bare context: no plugin and no answer.
		if (className == null) {
			return;
		}
		plugin = plugins.get(className);
		if (plugin == null) {
			try {
				// Needs an accessible no-argument constructor. A class that loads but is not a
				// KTPluginSnsBase raises ClassCastException and is reported like a missing class.
				plugin = (KTPluginSnsBase) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				// The failure is answered rather than thrown, so a waiting pump still ends.
				// Nothing is cached, so the next launch tries the lookup again.
				answer("failure: " + KTPluginError.pluginNotFoundError(className));
				return;
			}
			// Only a successfully built plugin is cached, so later launches with the same name
			// reuse it.
			plugins.put(className, plugin);
		}
		// Runs on every launch, including for a cached plugin, so the plugin is always bound to
		// the newest activity.
		plugin.onCreate(this);
		HashMap<String, Object> params = new HashMap<String, Object>();
		Bundle extras = intent.getBundleExtra(EXTRA_PARAMS);
		if (extras != null) {
			for (String key : extras.keySet()) {
				// Bundle values are copied as they are. A missing params bundle leaves the map
				// empty rather than null.
				params.put(key, extras.get(key));
			}
		}
		// A missing action extra arrives here as null and ends in "unknown action: null".
		run(intent.getStringExtra(EXTRA_ACTION), params);
	}

	private void run(String action, HashMap<String, Object> params) {
		// The asynchronous actions answer through this callback with the action name in front, for
		// example "authorize success: " followed by the result.
		KTPluginExecutor.Callback callback = new KTPluginExecutor.Callback() {
			@Override
			public void onExecutionSuccess(Object result) {
				answer(action + " success: " + result);
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				answer(action + " failure: " + error);
			}
		};
		if ("authorize".equals(action)) {
			plugin.authorize(this, params, callback);
		} else if ("postStatus".equals(action)) {
			plugin.postStatus(this, params, callback);
		} else if ("requestUserInfo".equals(action)) {
			plugin.requestUserInfo(this, params, callback);
		} else if ("requestFriends".equals(action)) {
			plugin.requestFriends(this, params, callback);
		} else if ("clearAuthorization".equals(action)) {
			plugin.clearAuthorization(this, params, callback);
		} else if ("account".equals(action)) {
			// account and integrationError answer at once with their return value, instead of
			// waiting for a callback.
			answer("account: " + plugin.account(this, params, callback));
		} else if ("describe".equals(action)) {
			// An empty map is turned into null, so describe runs its queries exactly as with no
			// params at all; TestHost.run with a null bundle reaches this case.
			answer(describe(params.isEmpty() ? null : params));
		} else if ("integrationError".equals(action)) {
			answer("integrationError: " + plugin.integrationError(this, params));
		} else {
			answer("unknown action: " + action);
		}
	}

	/**
	 * Builds one "\n  key: value" line per query. Because answer adds a trailing newline, every
	 * line, the last one included, ends in '\n' in output, which assertDescribes relies on.
	 */
	private String describe(HashMap<String, Object> params) {
		StringBuilder text = new StringBuilder("describe:");
		text.append("\n  name: ").append(plugin.getName(this));
		text.append("\n  category: ").append(plugin.getCategory(this));
		text.append("\n  priority: ").append(plugin.getPriority(this));
		text.append("\n  version: ").append(plugin.getVersion(this));
		text.append("\n  localizedName: ").append(plugin.localizedName(this, params, null));
		Drawable icon = plugin.localizedIcon(this, params, null);
		// The icon is shown by its intrinsic size, for example "96x96", or as "null" when the
		// plugin gives none.
		text.append("\n  icon: ").append(icon == null ? null
				: icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight());
		text.append("\n  region: ").append(plugin.region(this, params, null));
		String[] targets = plugin.shareableTargets(this, params, null);
		// A null array prints as "null"; otherwise Arrays.toString gives a form such as "[a, b]".
		text.append("\n  shareableTargets: ").append(targets == null ? null : Arrays.toString(targets));
		for (String key : PROPERTIES) {
			text.append("\n  property ").append(key).append(": ").append(plugin.property(this, key));
		}
		text.append("\n  disabledActions: ").append(plugin.getDisabledActions(this));
		text.append("\n  abledActions: ").append(plugin.getAbledActions(this));
		return text.toString();
	}

	private void answer(String text) {
		// Each answer goes both to standard output, which the launcher shows, and to the output
		// buffer, which tests read.
		System.out.println(text);
		output.append(text).append('\n');
		answered = true;
	}

	/** Forgets the plugins created so far, as a new process would. */
	public static void forgetPlugins() {
		plugins.clear();
	}

	/** What the host printed. */
	public String output() {
		return output.toString();
	}

	public boolean isAnswered() {
		return answered;
	}

	public KTPluginSnsBase plugin() {
		return plugin;
	}
}
