/*
 * Plays the Android device and its user around Robolectric for the tests and the launcher. reset
 * returns the shared static lists, the accounts and HostActivity's plugin cache to empty. start,
 * host and run then build HostActivity instances. pump is the central loop: it drains the main
 * looper, launches the activities the code under test started, runs the user steps and returns
 * activity results, repeating until a condition holds or 20 seconds pass. Intents for other
 * packages are only recorded in outside. Activities started for a result stay in callers until
 * they finish and their result is delivered.
 */
package com.lanvotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.StandinServer;

/** Plays Android and the user for the tests and the launcher. */
public final class TestHost {
	/** What the user does on screens the SDKs show (web sign-in pages); run while pumping. */
	public static final List<Runnable> user = new ArrayList<Runnable>();
	/** Activities started so far, as Android started them. */
	public static final List<Activity> started = new ArrayList<Activity>();
	/** Started intents that no activity of this app answers (the platforms' client apps). */
	public static final List<Intent> outside = new ArrayList<Intent>();
	/** Activities started for a result, and the activity that asked for it. */
	private static final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();

	private TestHost() {
	}

	/** A fresh stand-in world: the server running, nobody signed in, nothing issued, no plugins. */
	public static void reset() throws Exception {
		// The server is started first so that the following account reset has a running server.
		StandinServer.start();
		Accounts.reset();
		// Plugins are built anew afterwards, as in a fresh process.
		HostActivity.forgetPlugins();
		user.clear();
		started.clear();
		outside.clear();
		callers.clear();
	}

	/**
	 * A fresh world with the user signed in to the platform and the client apps installed; a host
	 * activity as the context for the plugin under test.
	 */
	public static HostActivity start(String platform, String userId, String... clients) throws Exception {
		reset();
		Accounts.signIn(platform, userId);
		for (String client : clients) {
			installClient(client);
		}
		return host();
	}

	/** A host activity with no plugin, as a context for plugins the test creates. */
	public static HostActivity host() {
		// The empty intent makes HostActivity.onCreate return early: no plugin is built and
		// nothing is answered.
		return Robolectric.buildActivity(HostActivity.class, new Intent()).setup().get();
	}

	/** The host runs {@code action} of the plugin class and prints the answer. */
	public static HostActivity run(String pluginClass, String action, Bundle params) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
				.putExtra(HostActivity.EXTRA_PLUGIN, pluginClass)
				.putExtra(HostActivity.EXTRA_ACTION, action)
				.putExtra(HostActivity.EXTRA_PARAMS, params);
		// setup takes the activity through onCreate, so the action has already started; pump then
		// waits until it is answered or 20 seconds pass.
		HostActivity host = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
		pump(host::isAnswered);
		return host;
	}

	/**
	 * Takes meta-data keys, activities and permissions out of the host's manifest, as in an app
	 * that forgot to declare them.
	 */
	public static void removeFromManifest(String... names) throws Exception {
		PackageInfo info = hostPackage();
		List<String> removed = Arrays.asList(names);
		List<ActivityInfo> activities = new ArrayList<ActivityInfo>();
		// Activities are matched by their full class name, so names must be given fully qualified.
		for (ActivityInfo activity : info.activities) {
			if (!removed.contains(activity.name)) {
				activities.add(activity);
			}
		}
		info.activities = activities.toArray(new ActivityInfo[0]);
		List<String> permissions = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
		// Every name is removed from the permission list; names that are activities or meta-data
		// keys are simply not found there.
		permissions.removeAll(removed);
		info.requestedPermissions = permissions.toArray(new String[0]);
		for (String name : names) {
			// Every name is removed from meta-data too; removing a key that is absent changes
			// nothing.
			info.applicationInfo.metaData.remove(name);
		}
		// Installing the edited PackageInfo replaces the host package, so later package-manager
		// queries see the removals.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Sets a meta-data value in the host's manifest, as in an app that declares another one. */
	public static void putMetaData(String key, String value) throws Exception {
		PackageInfo info = hostPackage();
		info.applicationInfo.metaData.putString(key, value);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static PackageInfo hostPackage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// These flags make the returned info carry the activities, meta-data and requested
		// permissions that the callers edit.
		return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
				| PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
	}

	/** Marks a client app as installed on the device. */
	public static void installClient(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// The package has no activities; it only makes the app count as installed for package
		// lookups.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Runs the main looper, starts the activities the code asks for and lets the user act, until
	 * {@code done} or 20 seconds have passed.
	 */
	public static boolean pump(BooleanSupplier done) {
		// The deadline uses wall-clock time because background threads, such as network requests,
		// finish in real time.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// idle runs the tasks posted to the main looper, so callbacks dispatched there arrive
			// before done is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Intent next;
			// All activities started since the last pass are launched, including ones started
			// during the loop itself.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				start(next);
			}
			// Iterates over a copy, so a step may add to user without disturbing the loop.
			for (Runnable step : new ArrayList<Runnable>(user)) {
				step.run();
			}
			// Results are returned after the user steps, so an activity that a step finishes hands
			// its result back in the same pass.
			returnResults();
			try {
				// The short sleep gives other threads time to post their work before the next
				// idle.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return done.getAsBoolean();
	}

	private static void start(Intent intent) {
		// Intents without an explicit component, such as implicit shares, and intents for another
		// package go to outside unlaunched; an explicit intent for com.tencent.mm lands there.
		String className = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		if (className == null || intent.getComponent().getPackageName() == null
				|| !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			outside.add(intent);
			return;
		}
		try {
			// A class that is not an Activity makes asSubclass throw ClassCastException.
			Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			Activity caller = caller(intent);
			if (caller != null) {
				shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
				shadowOf(controller.get()).setCallingPackage(caller.getPackageName());
				// Recorded so that returnResults can find the caller once this activity finishes.
				callers.put(controller.get(), caller);
			}
			started.add(controller.setup().get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity " + className, e);
		}
	}

	/** The running activity that started {@code intent} for a result, or null. */
	private static Activity caller(Intent intent) {
		// Only the newest unfinished activity is checked; a mismatch there returns null without
		// looking at older ones.
		for (int i = started.size() - 1; i >= 0; i--) {
			Activity activity = started.get(i);
			if (!activity.isFinishing()) {
				ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
				// The queued request must be the very same Intent object the application reported
				// started, and a negative request code marks a plain start rather than one for a
				// result.
				if (asked == null || asked.intent != intent || asked.requestCode < 0) {
					return null;
				}
				// Dequeues the request so a later intent cannot match it again.
				shadowOf(activity).getNextStartedActivityForResult();
				return activity;
			}
		}
		return null;
	}

	/** Hands the result of each finished activity that was started for one to its caller. */
	private static void returnResults() {
		// Iterates over a copy because finished entries are removed inside the loop.
		for (Map.Entry<Activity, Activity> entry : new ArrayList<Map.Entry<Activity, Activity>>(callers.entrySet())) {
			Activity done = entry.getKey();
			if (done.isFinishing()) {
				callers.remove(done);
				// The finished activity's own launch intent identifies the request to its caller,
				// along with the result code and data it set.
				shadowOf(entry.getValue()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
						shadowOf(done).getResultIntent());
			}
		}
	}

	/** A callback that remembers its answer. */
	public static class Answer implements KTPluginExecutor.Callback {
		public Object result;
		public KTPluginError error;
		/**
		 * Counts success and failure answers alike, so a second answer of either kind shows up as
		 * a count above 1.
		 */
		public int count;

		@Override
		public void onExecutionSuccess(Object result) {
			this.result = result;
			count++;
		}

		@Override
		public void onExecutionFailure(KTPluginError error) {
			this.error = error;
			count++;
		}

		/** Pumps until answered; true when answered. */
		public boolean await() {
			// true once any answer has arrived, false if 20 seconds pass first.
			return pump(() -> count > 0);
		}
	}
}
