/*
 * Promotes the service to the foreground under notification id 1, declared as a data-sync
 * foreground service type.
 */
package app.core;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.ixlera.pasajero.nativo.SeguimientoService;

public abstract class ForegroundCompat {
  public static void startForegroundNotification(SeguimientoService service, Notification notification) {
    service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
  }
}
