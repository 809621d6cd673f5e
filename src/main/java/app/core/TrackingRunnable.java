/*
 * Runnable for two UI-thread jobs chosen by kind. Kind 0, posted by JsBridge, stops tracking: it
 * drops any parked start request, erases the saved token and base URL, and stops the tracking
 * service. Any other kind is posted by NetworkMonitor and, if the offline page is showing, reloads
 * the passenger start page.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.ixlera.pasajero.nativo.MainActivity;
import com.ixlera.pasajero.nativo.SeguimientoService;

import kotlin.jvm.internal.Intrinsics;

public final class TrackingRunnable implements Runnable {
  public final int kind;
  public final Object source;

  public TrackingRunnable(Object source, int kind) {
    this.kind = kind;
    this.source = source;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        MainActivity activity = ((JsBridge) source).activity;
        // Clearing the parked request stops a start that is still waiting on permissions from
        // starting tracking after the page asked it to stop.
        activity.pendingGeoRequest = null;
        // The encrypted and plain token keys are both removed, because storeToken leaves only one
        // of them, and which one depends on whether encryption succeeded.
        activity.getApplicationContext().getSharedPreferences("taxi_nativo", Context.MODE_PRIVATE).edit().remove("token").remove("token_c").remove("base").apply();
        activity.stopService(new Intent(activity, SeguimientoService.class));
        return;
      default:
        MainActivity activity2 = ((NetworkMonitor) source).activityHolder.activity;
        // The reload happens only once for each time the offline page is shown, because the flag
        // is cleared first.
        if (activity2.offlineShown) {
            activity2.offlineShown = false;
            WebView webView = activity2.webView;
            if (webView == null) {
                // Reaching here means the WebView field was never set, which fails the same way as
                // reading an uninitialized Kotlin lateinit property named "web".
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
            webView.loadUrl("https://app.viajes.example/pasajero/");
        }
        return;
    }
  }
}
