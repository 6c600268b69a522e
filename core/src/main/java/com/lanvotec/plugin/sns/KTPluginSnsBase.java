/*
 * Contract every SNS plugin implements: authorization, account and user-info actions, naming,
 * region, availability and metadata. Most of these take a raw params map and a callback. Results
 * of asynchronous actions reach the host through KTPluginExecutor on the main looper. Sharing and
 * friend listing are optional: their default bodies fail through the callback with a code 11002
 * error that names the action. The two action-list methods default to null, so subclasses override
 * only what they support.
 */
package com.lanvotec.plugin.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base of every SNS plugin. The host creates a plugin by class name, calls onCreate, then
 * its actions with a callback.
 */
public abstract class KTPluginSnsBase {

    public abstract void onCreate(Context context);

    public abstract void clearAuthorization(Context context, HashMap params,
            KTPluginExecutor.Callback callback);

    public abstract KTSNSAccount account(Context context, HashMap params,
            KTPluginExecutor.Callback callback);

    public abstract boolean authorize(Context context, HashMap params,
            KTPluginExecutor.Callback callback);

    public abstract void requestUserInfo(Context context, HashMap params,
            KTPluginExecutor.Callback callback);

    public abstract String localizedName(Context context, HashMap params,
            KTPluginExecutor.Callback callback);

    public abstract String localizedName(Context context);

    public abstract Drawable localizedIcon(Context context, HashMap params,
            KTPluginExecutor.Callback callback);

    public abstract String region(Context context, HashMap params,
            KTPluginExecutor.Callback callback);

    public abstract String[] shareableTargets(Context context, HashMap params,
            KTPluginExecutor.Callback callback);

    public abstract boolean checkAvailability(Context context, HashMap params,
            KTPluginExecutor.Callback callback);

    public abstract String getName(Context context);

    public abstract String getCategory(Context context);

    public abstract int getPriority(Context context);

    public abstract String getVersion(Context context);

    public abstract Object property(Context context, String key);

    public abstract ArrayList<KTPluginError> integrationError(Context context,
            HashMap<String, Object> params);

    /**
     * Plugins that can share override this; the others answer with an error.
     */
    public boolean postStatus(Context context, HashMap params,
            KTPluginExecutor.Callback callback) {
        // The failure is posted, so the callback runs later on the main looper. The false return
        // is what a synchronous caller sees right away.
        unsupported(context, callback, "postStatus");
        return false;
    }

    /**
     * Plugins that can list friends override this; the others answer with an error.
     */
    public void requestFriends(Context context, HashMap params,
            KTPluginExecutor.Callback callback) {
        unsupported(context, callback, "requestFriends");
    }

    private static void unsupported(Context context, KTPluginExecutor.Callback callback,
            String action) {
        // The texts include the action name, for example "postStatus is not supported". A null
        // callback makes this do nothing.
        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11002,
                action + " is not supported", "This plugin does not support " + action,
                "Use a plugin that supports " + action, context));
    }

    /**
     * A comma-separated list of disabled action names; null means none is disabled.
     */
    public String getDisabledActions(Context context) {
        return null;
    }

    /**
     * The names of the enabled actions; null when the plugin does not list them.
     */
    public ArrayList<String> getAbledActions(Context context) {
        return null;
    }
}
