/*
 * Shows an authorization page in a WebView dialog, which ends in one of two ways: the page
 * navigates to a URL starting with callbackUrl, or the dialog closes first. The finished flag
 * makes the callback fire at most once, even though dismissing and cancelling both reach
 * finishWithCancel and a successful match also dismisses.
 */
package com.lanvotec.plugin.sns.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

/**
 * A dialog with a WebView on an authorization page. Reaching callbackUrl answers the callback
 * with the redirect Uri; closing the dialog answers it with a cancel error (11005).
 */
public class KTPlaySnsAuthDialog extends Dialog {
    private final String url;
    private final String callbackUrl;
    private final KTPluginExecutor.Callback callback;
    private final WebView webView;
    private boolean finished;

    public KTPlaySnsAuthDialog(final Activity activity, String url, String callbackUrl,
            KTPluginExecutor.Callback callback) {
        super(activity);
        this.url = url;
        this.callbackUrl = callbackUrl;
        this.callback = callback;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                return handleUrl(target);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer WebViews call this overload. It forwards to the String version so that
                // both paths share handleUrl.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling also dismisses, so both listeners run; the finished flag keeps the
                // error to a single call.
                finishWithCancel(activity);
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishWithCancel(activity);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page loads when the dialog is first shown, not when it is constructed.
        webView.loadUrl(url);
    }

    public WebView getWebView() {
        return webView;
    }

    private boolean handleUrl(String target) {
        // Matching is a plain prefix test, so callbackUrl followed by any query, such as
        // callbackUrl + "?code=x", matches. A null callbackUrl matches nothing, so only closing
        // the dialog can end it.
        if (target == null || callbackUrl == null || !target.startsWith(callbackUrl)) {
            return false;
        }
        if (!finished) {
            // Set before dismiss, because dismiss runs the dismiss listener, which would otherwise
            // also report a cancel.
            finished = true;
            dismiss();
            KTPluginExecutor.dispatchExecutionSuccess(callback, Uri.parse(target));
        }
        // Returning true keeps the WebView from loading the callback URL itself, including repeat
        // navigations after finishing.
        return true;
    }

    private void finishWithCancel(Activity activity) {
        if (finished) {
            return;
        }
        finished = true;
        KTPluginExecutor.dispatchExecutionFailure(callback, new KTPluginError(11005,
                "cancelled", "The user closed the authorization page", null, activity));
    }
}
