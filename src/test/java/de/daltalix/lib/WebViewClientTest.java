/*
 * Checks that IOLWebViewClientV24 gives the default WebView answers until an app client is set and
 * the app client's answers after, and that using it logs a webView event. With no app client,
 * loading is not overridden, no response is intercepted and a client certificate request is
 * cancelled. After setUserWebViewClient, both overridden callbacks return exactly what the app's
 * client returns.
 */
package de.daltalix.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientTest {

    /**
     * One fixed main-frame GET request, shared by every callback in the test.
     */
    private static final WebResourceRequest REQUEST = new WebResourceRequest() {
        public Uri getUrl() { return Uri.parse("https://example.org/"); }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return Map.of(); }
    };

    @Test
    public void callbacksGoToTheAppsClientWhenSet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IOLSession.initIOLSession(context, "offer", true);
        IOLWebViewClientV24 client = new IOLWebViewClientV24(context);
        WebView view = new WebView(context);
        assertFalse(client.shouldOverrideUrlLoading(view, REQUEST));
        assertNull(client.shouldInterceptRequest(view, REQUEST));
        // An array so the anonymous request below can record the cancel call.
        final boolean[] cancelled = new boolean[1];
        client.onReceivedClientCertRequest(view, new ClientCertRequest() {
            public String[] getKeyTypes() { return null; }
            public Principal[] getPrincipals() { return null; }
            public String getHost() { return "example.org"; }
            public int getPort() { return 443; }
            public void proceed(PrivateKey privateKey, X509Certificate[] chain) { }
            public void ignore() { }
            public void cancel() { cancelled[0] = true; }
        });
        assertTrue(cancelled[0]);

        // Null data is enough; only the instance is compared.
        final WebResourceResponse response = new WebResourceResponse("text/plain", "UTF-8", null);
        client.setUserWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return response;
            }
        });
        // True and the same response instance can only come from the app's client, since without
        // it the answers were false and null.
        assertTrue(client.shouldOverrideUrlLoading(view, REQUEST));
        assertSame(response, client.shouldInterceptRequest(view, REQUEST));

        Tracking.flush();
        // flush lets the tracking thread take in the event before pendingEvents is read; its JSON
        // text must hold the webView identifier.
        assertTrue(Tracking.field("pendingEvents").toString().contains("\"identifier\":\"webView\""));
    }
}
