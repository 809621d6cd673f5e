/*
 * Asks for the foreground-service notification to be shown immediately rather than after the delay
 * that API 31 and later may apply.
 */
package app.core;

import android.app.Notification;

public abstract class ForegroundBehaviorHelper {
  public static void applyForegroundBehavior(Notification.Builder builder) {
    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
  }
}
