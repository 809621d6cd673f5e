/*
 * Static wrappers around notification and web-settings calls that exist only from API 26: building
 * the two notification channels, creating a channel-bound Notification.Builder, starting a
 * foreground service and turning on Safe Browsing. TripSupport.createNotificationChannels calls
 * the channel helpers only after its API check. Each description setter writes one fixed text
 * for the channel that its name gives.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;

import com.ixlera.pasajero.nativo.SeguimientoService;

public abstract class TripNotifications {
  public static NotificationChannel createTrackingChannel() {
    // The id must equal the one buildTrackingNotification passes to newBuilder. On API 26 and
    // later a notification whose channel was never created is not shown. Low importance posts the
    // notification without sound or heads-up display.
    return new NotificationChannel("servicio_viaje", "Seguimiento del viaje", NotificationManager.IMPORTANCE_LOW);
  }

  public static void setTrackingDescription(NotificationChannel channel) {
    channel.setDescription("Aviso discreto mientras tiene un viaje en curso");
  }

  public static void hideBadge(NotificationChannel channel) {
    channel.setShowBadge(false);
  }

  public static NotificationChannel createAlertChannel() {
    // High importance lets trip alerts sound and appear as heads-up notifications, unlike the
    // low-importance tracking channel.
    return new NotificationChannel("viaje_v1", "Avisos de su viaje", NotificationManager.IMPORTANCE_HIGH);
  }

  public static void setAlertDescription(NotificationChannel channel) {
    channel.setDescription("Taxi en camino, taxi llegó, viaje finalizado o cancelado");
  }

  public static void enableVibration(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  public static void setLockscreenVisible(NotificationChannel channel) {
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
  }

  public static Notification.Builder newBuilder(SeguimientoService service, String channelId) {
    return new Notification.Builder(service, channelId);
  }

  public static void startServiceCompat(android.content.Context context, Intent intent) {
    // A service started this way must call startForeground soon after starting, or the system
    // stops it with an error.
    context.startForegroundService(intent);
  }

  public static void enableSafeBrowsing(WebSettings settings) {
    // Turns on the WebView's Safe Browsing checks for the given settings.
    settings.setSafeBrowsingEnabled(true);
  }
}
