package de.daltalix.lib;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * The library's WebViewClient; callbacks go to the app's own client when one is set.
 */
public abstract class BaseWebViewClient extends WebViewClient {

    protected WebViewClient userWebViewClient;

    /**
     * The context is not kept. Construction only logs the WebViewInit event.
     */
    BaseWebViewClient(Context context) {
        EventLogger.logEvent(IOLEventTypePrivate.WebViewInit);
    }

    /**
     * Sets the app's own client, or null for the default behaviour.
     */
    public void setUserWebViewClient(WebViewClient client) {
        // Replaces any client set before.
        userWebViewClient = client;
    }
}
