/*
 * Repeating poll step for SeguimientoService. Each run calls pollCurrentTrip once, logs and
 * swallows any exception, then reposts itself on the service handler after 5000 ms. The stopped
 * flag is checked before the call and again before rescheduling, so a stop that arrives during a
 * poll ends the loop.
 */
package app.core;

import android.os.Handler;
import android.util.Log;

import com.ixlera.pasajero.nativo.SeguimientoService;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs one tracking cycle and schedules itself again every 5 seconds while the service
 * has not been stopped.
 */
public final class PollingTask implements Runnable {
    public final SeguimientoService service;

    public PollingTask(SeguimientoService svc) {
        this.service = svc;
    }

    @Override
    public final void run() {
        if (!this.service.stopped) {
            try {
                SeguimientoService.pollCurrentTrip(this.service);
            } catch (Exception e) {
                Log.w("MoviloSeguimiento", "ciclo: " + e.getMessage());
            }
            if (!this.service.stopped) {
                Handler handler = this.service.handler;
                if (handler == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("handler");
                    throw null;
                }
                handler.postDelayed(this, 5000L);
            }
        }
    }
}
