/*
 * Methods exposed to the page's JavaScript; the WebView calls them on a background thread, not the
 * UI thread. Each method first checks lastUrl, which TripWebViewClient keeps current, with
 * TripSupport.isTrustedUrl, and returns or does nothing if the page is untrusted. Work on the
 * activity or window is posted to the UI thread as StatusBarColorRunnable, TrackingRunnable or
 * PermissionOrTrackingTask, so each call returns before that work runs.
 */
package app.core;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.webkit.JavascriptInterface;

import com.ixlera.pasajero.nativo.MainActivity;
import com.ixlera.pasajero.nativo.SeguimientoService;

import kotlin.text.StringsKt;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsBridge {
  public final MainActivity activity;

  public JsBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface public final void colorBarras(String color) {
    if (TripSupport.isTrustedUrl(activity.lastUrl) && color != null) {
        // Only #RRGGBB is accepted. For example, "#1A2B3C" becomes the opaque colour 0xFF1A2B3C,
        // while "#FFF", "#801A2B3C" and colour names are ignored without an error.
        if (Pattern.compile("^#[0-9A-Fa-f]{6}$").matcher(color).matches()) {
            activity.runOnUiThread(new StatusBarColorRunnable(this, Color.parseColor(color)));
        }
    }
  }

  @JavascriptInterface public final void detenerSeguimiento() {
    if (!TripSupport.isTrustedUrl(activity.lastUrl)) {
        return;
    }
    activity.runOnUiThread(new TrackingRunnable(this, 0));
  }

  @JavascriptInterface public final String estado() throws JSONException {
    if (!TripSupport.isTrustedUrl(activity.lastUrl)) {
        // Untrusted pages get an empty JSON object rather than the tracking state.
        return "{}";
    }
    JSONObject state = new JSONObject();
    // Reports three booleans: whether the tracking service is running, whether fine location is
    // granted and whether notifications are allowed.
    return state.put("seguimiento", SeguimientoService.running).put("permisoUbicacion", activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED).put("notificaciones", activity.hasNotificationPermission()).toString();
  }

  @JavascriptInterface public final boolean iniciarSeguimiento(String token, String baseUrl) {
    if (!TripSupport.isTrustedUrl(activity.lastUrl) || token == null || StringsKt.isBlank(token)) {
        return false;
    }
    // Tokens over 4096 characters are refused. A blank token has already been refused above.
    if (token.length() > 4096) {
        return false;
    }
    // baseUrl must also pass the trust check. The start task stores a fixed base URL, not this
    // argument.
    if (!TripSupport.isTrustedUrl(baseUrl)) {
        return false;
    }
    activity.runOnUiThread(new PermissionOrTrackingTask(this, token, 1));
    // True only means the start was queued. Storing the token and starting the service happen
    // later on the UI thread and may wait for permissions.
    return true;
  }
}
