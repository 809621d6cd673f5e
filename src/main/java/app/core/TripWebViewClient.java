/*
 * Routes the WebView's page events back to MainActivity. Each navigation callback writes the
 * current URL into lastUrl, which JsBridge checks before serving any page call, and a trusted page
 * start clears offlineShown. Main-frame load failures and server errors show the offline page, and
 * a crashed renderer rebuilds the activity. Links to trusted URLs load inside the WebView, while
 * all other links are handed to other apps.
 */
package app.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlera.pasajero.nativo.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class TripWebViewClient extends WebViewClient {
  public final MainActivity activity;

  public TripWebViewClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    Intrinsics.checkNotNullParameter(view, "view");
    // A null URL is stored as an empty string, which isTrustedUrl rejects, so bridge calls are
    // refused until a real URL is recorded.
    if (url == null) {
        url = "";
    }
    activity.lastUrl = url;
  }

  @Override public final void onPageFinished(WebView webView, String url) {
    Intrinsics.checkNotNullParameter(webView, "view");
    if (url == null) {
        url = "";
    }
    activity.lastUrl = url;
  }

  @Override public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
    Intrinsics.checkNotNullParameter(webView, "view");
    if (url == null) {
        url = "";
    }
    activity.lastUrl = url;
    if (TripSupport.isTrustedUrl(url)) {
        // Clearing offlineShown on a trusted page start stops the network callback in
        // TrackingRunnable from reloading a page that is already loading.
        activity.offlineShown = false;
    }
  }

  @Override public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
    Intrinsics.checkNotNullParameter(webView, "view");
    Intrinsics.checkNotNullParameter(webResourceRequest, "request");
    Intrinsics.checkNotNullParameter(webResourceError, "error");
    // Failures of subresources such as images or scripts are ignored. Only a failed main-frame
    // load replaces the page.
    if (webResourceRequest.isForMainFrame()) {
        MainActivity.showOfflinePage(activity, webView);
    }
  }

  @Override public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
    Intrinsics.checkNotNullParameter(webView, "view");
    Intrinsics.checkNotNullParameter(webResourceRequest, "request");
    Intrinsics.checkNotNullParameter(webResourceResponse, "resp");
    // Only server errors (status 500 and above) on the main frame show the offline page. A 404 or
    // 403 page is shown as served.
    if (webResourceRequest.isForMainFrame() && webResourceResponse.getStatusCode() >= 500) {
        MainActivity.showOfflinePage(activity, webView);
    }
  }

  @Override public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
    Intrinsics.checkNotNullParameter(webView, "view");
    Intrinsics.checkNotNullParameter(renderProcessGoneDetail, "detail");
    ViewParent parent = webView.getParent();
    ViewGroup viewGroup = null;
    if (parent instanceof ViewGroup) {
      viewGroup = (ViewGroup) parent;
    }
    // The dead WebView is detached and destroyed before recreate. Returning true tells the system
    // the app handled the crash, so the app process is not killed along with the renderer.
    if (viewGroup != null) {
      viewGroup.removeView(webView);
    }
    webView.destroy();
    activity.recreate();
    return true;
  }

  @Override public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
    Intrinsics.checkNotNullParameter(webView, "view");
    Intrinsics.checkNotNullParameter(webResourceRequest, "request");
    String url = webResourceRequest.getUrl().toString();
    Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
    if (TripSupport.isTrustedUrl(url)) {
        // False lets the WebView load a trusted URL itself.
        return false;
    }
    Uri uri = webResourceRequest.getUrl();
    // Untrusted links open outside the app; intent: URIs are restricted to browsable targets.
    try {
        Intent intent;
            // For intent: URIs the BROWSABLE category is added and the explicit component and
            // selector are cleared, so only activities that accept browser links can receive the
            // intent.
            if (Intrinsics.areEqual(uri.getScheme(), "intent")) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent("android.intent.action.VIEW", uri);
            }
        // A parse failure or a missing handler is swallowed. Returning true still keeps the
        // WebView from loading the link.
        activity.startActivity(intent);
    } catch (Exception unused) {
    }
    return true;
  }
}
