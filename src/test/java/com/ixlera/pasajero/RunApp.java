/*
 * Starts the app in its host, Robolectric: mvn test -Dtest=RunApp. It creates the real MainActivity,
 * sets it going and prints what it loaded. With -Dtrip.base=http://127.0.0.1:PORT and
 * -Dtrip.token=TOKEN it then asks the page bridge to start tracking, points the stored base address
 * at that trip server and runs the tracking service for -Dtrip.polls polls (5 s apart, 12 by default),
 * printing each notification it posts.
 */
package com.ixlera.pasajero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import app.core.JsBridge;
import com.ixlera.pasajero.nativo.MainActivity;
import com.ixlera.pasajero.nativo.SeguimientoService;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void start() throws Exception {
        // The same full startup as the tests, so the printed values match what the tests check.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("started: " + activity.getComponentName().flattenToShortString());
        System.out.println("loaded: " + web.getLastLoadedUrl());
        System.out.println("user agent: " + activity.webView.getSettings().getUserAgentString());
        System.out.println("bridge AndroidTaxi: " + web.getJavascriptInterface("AndroidTaxi"));
        // Lists the names from the last permission request made during startup.
        System.out.println("permissions asked: " + String.join(", ",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        String base = System.getProperty("trip.base");
        // Without trip.base, only the startup summary is printed.
        if (base == null) return;
        // Granting notifications up front lets the service post without a dialog to answer.
        shadowOf(activity).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Marks the loaded page as the current one, because the bridge answers tracking calls only
        // for a trusted current page.
        activity.webClient.onPageFinished(activity.webView, web.getLastLoadedUrl());
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("AndroidTaxi");
        System.out.println("iniciarSeguimiento: " + bridge.iniciarSeguimiento(
                System.getProperty("trip.token"), "https://app.viajes.example"));
        // Runs the work that starting tracking posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Tracking stored the trusted origin as base, so it is overwritten afterward with the
        // given server; commit writes it before the service reads it.
        activity.getSharedPreferences("taxi_nativo", 0).edit().putString("base", base).commit();
        activity.moveTaskToBack(true);
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        // The service intent the activity started, reused so the service gets the same extras.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Flags 0 and start id 1 for the first start command.
        ServiceController<SeguimientoService> service =
                Robolectric.buildService(SeguimientoService.class, started).create().startCommand(0, 1);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        String shown = "";
        // Stops early once the service marks itself stopped; the real sleep gives each request
        // time to finish, and advancing the shadow clock by 5 s makes the next poll due.
        for (int i = Integer.getInteger("trip.polls", 12); i > 0 && !service.get().stopped; i--) {
            Thread.sleep(1500);
            Notification n = shadowOf(manager).getNotification(2);
            String text = n == null ? "" : n.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getString(Notification.EXTRA_TEXT);
            // Prints only when the shown title and text change, so repeated polls with the same
            // state stay quiet.
            if (!text.equals(shown)) System.out.println("notification: " + (shown = text));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        }
        System.out.println("service stopped: " + service.get().stopped);
    }
}
