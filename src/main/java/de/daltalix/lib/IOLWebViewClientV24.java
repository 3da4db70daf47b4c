/*
 * Web view client for newer platform callbacks. Client-certificate requests, request interception
 * and URL overriding go to userWebViewClient when one is set. Without one, the first two fall back
 * to the superclass behaviour.
 */
package de.daltalix.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public final class IOLWebViewClientV24 extends BaseWebViewClient {

  public IOLWebViewClientV24(Context context) {
    super(context);
  }

  @SuppressLint("NewApi")
  @Override
  public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
    // userWebViewClient is inherited from BaseWebViewClient and may be null.
    if (userWebViewClient != null) {
      this.userWebViewClient.onReceivedClientCertRequest(view, request);
    } else {
      super.onReceivedClientCertRequest(view, request);
    }
  }

  @SuppressLint("NewApi")
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    if (userWebViewClient != null) {
      return this.userWebViewClient.shouldInterceptRequest(view, request);
    } else {
      return super.shouldInterceptRequest(view, request);
    }
  }

  @TargetApi(24)
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Without a user client this returns false, so the WebView loads the URL itself.
    return userWebViewClient != null && userWebViewClient.shouldOverrideUrlLoading(view, request);
  }
}
