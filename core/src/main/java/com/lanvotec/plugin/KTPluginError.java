/*
 * Describes a failed plugin action for the host: a numeric code plus a description, a failure
 * reason and a recovery suggestion, all fixed at construction. The factory methods and
 * KTPluginSnsBase build the common cases, and KTPluginExecutor delivers them to callbacks.
 */
package com.lanvotec.plugin;

import android.content.Context;

/**
 * An error handed to a plugin callback: a code and three texts for the host.
 */
public class KTPluginError {
    private final int code;
    private final String description;
    private final String failureReason;
    private final String recoverySuggestion;

    /**
     * The last argument is the caller's Context (or "" at a few sites); it is not used.
     */
    public KTPluginError(int code, String description, String failureReason,
            String recoverySuggestion, Object context) {
        this.code = code;
        this.description = description;
        this.failureReason = failureReason;
        this.recoverySuggestion = recoverySuggestion;
    }

    public static KTPluginError requiredPramsMissedError(Context context) {
        // Code 11002 is also used by pluginNotFoundError and by KTPluginSnsBase for unsupported
        // actions, so callers tell these cases apart by the texts, not by the code.
        return new KTPluginError(11002, "Required params missing",
                "One or more required parameters are missing",
                "Pass all required parameters", context);
    }

    public static KTPluginError pluginNotFoundError(String reason) {
        return new KTPluginError(11002, "Plugin not found", reason,
                "Check the plugin integration", "");
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public String getRecoverySuggestion() {
        return recoverySuggestion;
    }

    @Override
    public String toString() {
        // Null texts print as null, as with any string concatenation.
        return "KTPluginError{code=" + code + ", description=" + description
                + ", failureReason=" + failureReason
                + ", recoverySuggestion=" + recoverySuggestion + "}";
    }
}
