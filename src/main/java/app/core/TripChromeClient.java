/*
 * Answers the web page's browser-level requests on the host activity: geolocation prompts, alert
 * and confirm dialogs, camera permission and file choosing. Trust checks use the origin of the
 * request through TripSupport.isTrustedUrl. Requests that need a runtime permission are stored in
 * MainActivity fields (geoCallback, pendingPermission, filePathCallback) before a system
 * permission request is made. Camera requests move to the UI thread through
 * PermissionOrTrackingTask.
 */
package app.core;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixlera.pasajero.nativo.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;

public final class TripChromeClient extends WebChromeClient {
  public final MainActivity activity;

  public TripChromeClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    if (callback == null) {
        return;
    }
    // A trusted origin gets location at once if fine location is already granted. Otherwise the
    // callback and origin wait on the activity while the startup permissions are requested.
    // Untrusted origins are refused. The false third argument means no decision is remembered, so
    // the prompt comes back on the next request.
    if (TripSupport.isTrustedUrl(origin)) {
        if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
        }
        activity.geoCallback = callback;
        activity.geoOrigin = origin;
        activity.requestStartupPermissions();
        return;
    }
    callback.invoke(origin, false, false);
  }

  @Override public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    Intrinsics.checkNotNullParameter(result, "result");
        // Returning true tells the WebView the app shows the dialog itself. OK confirms the
        // result, and closing the dialog any other way cancels it.
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Aceptar", new JsResultClickListener(result, 2)).setOnCancelListener(new JsResultCancelListener(result, 1)).show();
    return true;
  }

  @Override public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    Intrinsics.checkNotNullParameter(result, "result");
        // OK confirms and Cancel cancels, so the page's confirm() returns true or false.
        // Dismissing the dialog also cancels it.
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Aceptar", new JsResultClickListener(result, 0)).setNegativeButton("Cancelar", new JsResultClickListener(result, 1)).setOnCancelListener(new JsResultCancelListener(result, 0)).show();
    return true;
  }

  @Override public final void onPermissionRequest(android.webkit.PermissionRequest request) {
    Intrinsics.checkNotNullParameter(request, "request");
    // The decision is made on the UI thread by PermissionOrTrackingTask with kind 0.
    activity.runOnUiThread(new PermissionOrTrackingTask(request, activity, 0));
  }

  @Override public final void onPermissionRequestCanceled(android.webkit.PermissionRequest request) {
    Intrinsics.checkNotNullParameter(request, "request");
        // The stored request is cleared only when it is the same request that was canceled, so a
        // newer pending request survives.
        if (activity.pendingPermission == request) {
            activity.pendingPermission = null;
        }
  }

  @Override public final boolean onShowFileChooser(WebView webView, ValueCallback callback, FileChooserParams fileChooserParams) {
    Intrinsics.checkNotNullParameter(callback, "callback");
    Intrinsics.checkNotNullParameter(fileChooserParams, "params");
    MainActivity mainActivity = activity;
    ValueCallback valueCallback = mainActivity.filePathCallback;
    if (valueCallback != null) {
        // An earlier chooser that was never answered is settled with null before its callback is
        // replaced, so the page is not left waiting.
        valueCallback.onReceiveValue(null);
    }
    mainActivity.filePathCallback = callback;
    mainActivity.fileChooserParams = fileChooserParams;
    boolean useCamera = false;
    String[] acceptTypes = fileChooserParams.getAcceptTypes();
    Intrinsics.checkNotNullExpressionValue(acceptTypes, "getAcceptTypes(...)");
    ArrayList arrayList = new ArrayList();
    for (String acceptType : acceptTypes) {
      Intrinsics.checkNotNull(acceptType);
      if (!StringsKt.isBlank(acceptType)) {
        arrayList.add(acceptType);
      }
    }
    // No accept types, or any image type, means the camera may be offered.
    boolean wantsImage = true;
    if (!arrayList.isEmpty()) {
        if (!arrayList.isEmpty()) {
            Iterator it = arrayList.iterator();
            while (true) {
                if (it.hasNext()) {
                    String type = (String) it.next();
                    Intrinsics.checkNotNull(type);
                    if (type.startsWith("image")) {
                        break;
                    }
                } else {
                    wantsImage = false;
                    break;
                }
            }
        } else {
            wantsImage = false;
        }
    }
    // Without camera permission the method asks for it under request code 14 and returns true
    // without opening a chooser. The callback and params stay stored on the activity meanwhile.
    if (wantsImage && !mainActivity.hasCameraPermission()) {
        mainActivity.requestPermissions(new String[]{"android.permission.CAMERA"}, 14);
        return true;
    }
    if (wantsImage && mainActivity.hasCameraPermission()) {
        useCamera = true;
    }
    // The camera is offered only when images are accepted and camera permission is held.
    mainActivity.openFileChooser(fileChooserParams, useCamera);
    return true;
  }
}
