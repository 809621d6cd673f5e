/*
 * Runnable that is posted to the UI thread and does one of two jobs, chosen by kind. Kind 0
 * answers a WebView permission request, with target as the PermissionRequest and payload as the
 * MainActivity. Any other kind starts trip tracking, with target as the JsBridge and payload as
 * the token string. Camera grants and tracking starts that lack a runtime permission are parked on
 * MainActivity fields and wait for a system permission request.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.PermissionRequest;

import app.model.ValueHolder;
import com.ixlera.pasajero.nativo.MainActivity;
import com.ixlera.pasajero.nativo.SeguimientoService;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionOrTrackingTask implements Runnable {
  /**
   * TripChromeClient passes 0 and JsBridge passes 1. The casts in run depend on target and payload
   * matching the kind.
   */
  public final int kind;
  public final Object target;
  public final Object payload;

  public PermissionOrTrackingTask(Object target, Object payload, int kind) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  @Override public final void run() {
    MainActivity activity;
    String originUrl;
    switch (kind) {
      case 0:
    final android.webkit.PermissionRequest request = (android.webkit.PermissionRequest) target;
                // Only a non-empty request made solely of camera capture is considered.
                boolean videoOnly;
                String[] resources = request.getResources();
                Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
                // An empty resource list is never granted. Otherwise every entry must be video
                // capture: a request for both video and audio capture fails at the audio entry and
                // is denied.
                if (resources.length == 0) {
                    videoOnly = false;
                } else {
                    int length = resources.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            videoOnly = true;
                            break;
                        }
                        if (!Intrinsics.areEqual(resources[i], "android.webkit.resource.VIDEO_CAPTURE")) {
                            videoOnly = false;
                            break;
                        }
                        i++;
                    }
                }
                Uri origin = request.getOrigin();
                if (origin != null) {
                    originUrl = origin.toString();
                } else {
                    originUrl = null;
                }
                // The request is granted only when both conditions hold: the origin is trusted and
                // the request asks only for video capture. Any other request, including one with a
                // null origin, is denied at once.
                if (TripSupport.isTrustedUrl(originUrl) && videoOnly) {
                    final MainActivity mainActivity = (MainActivity) payload;
                    if (mainActivity.hasCameraPermission()) {
                        request.grant(new String[]{"android.webkit.resource.VIDEO_CAPTURE"});
                    } else {
                        // Only one camera request is kept. An older one still waiting is denied so
                        // its page is not left without an answer.
                        PermissionRequest permissionRequest = mainActivity.pendingPermission;
                        if (permissionRequest != null) {
                            permissionRequest.deny();
                        }
                        mainActivity.pendingPermission = request;
                        // The request stays stored in pendingPermission until the camera
                        // permission result arrives under request code 13. TripChromeClient clears
                        // it if the page cancels the request first.
                        mainActivity.requestPermissions(new String[]{"android.permission.CAMERA"}, 13);
                    }
                } else {
                    request.deny();
                }
                return;
            default:
                activity = ((JsBridge) target).activity;
                final String token = (String) payload;
                // Without notification permission the token is parked in pendingGeoRequest and
                // nothing is stored or started yet.
                if (!activity.hasNotificationPermission()) {
                    activity.pendingGeoRequest = new ValueHolder(token);
                    activity.requestStartupPermissions();
                } else {
                    // The base URL saved with the token is this fixed trusted address, not the
                    // baseUrl argument that JsBridge checks.
                    TripSupport.storeToken(activity, token, "https://app.viajes.example");
                    Intent intent = new Intent(activity, SeguimientoService.class);
                    // API 26 and later need startForegroundService for a service started in this
                    // way. Older releases use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        TripNotifications.startServiceCompat(activity, intent);
                    } else {
                        activity.startService(intent);
                    }
                }
                return;
        }
  }
}
