/*
 * Robolectric tests of the page bridge, the trusted-URL check, geolocation and camera flows, the
 * photo content provider and the trip tracking service. Permission dialogs are answered by
 * answerPermissions, which builds the result the system dialog would return from the permissions
 * that are actually granted. The tracking service is run against a local HTTP server whose answers
 * each test changes between polls; each poll advances the shadow clock and drains the service's
 * handler looper. Session data is read from the same preferences file the bridge and service use.
 */
package com.ixlera.pasajero;

import static com.ixlera.pasajero.MainActivityTest.START;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import app.core.JsBridge;
import app.core.TripSupport;
import com.ixlera.pasajero.nativo.MainActivity;
import com.ixlera.pasajero.nativo.SeguimientoService;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
    /**
     * Extra keys of the system permission dialog; the result is sent back under the same keys.
     */
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    /**
     * Finishing the page load at START is what makes the bridge treat the page as trusted.
     */
    MainActivity start() {
        MainActivity activity = controller.setup().get();
        activity.webClient.onPageFinished(activity.webView, START);
        return activity;
    }

    JsBridge bridge(MainActivity activity) {
        return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidTaxi");
    }

    /** Answers the open system permission dialog as the user would, granting the given ones. */
    static void answerPermissions(MainActivity activity, String... granted) {
        // Takes the dialog the activity started for a pending permission request; this fails when
        // no request is waiting.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity.getApplication()).grantPermissions(granted);
        String[] names = dialog.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        // Results reflect the real granted state after granting, so any requested name not in
        // granted comes back denied.
        for (int i = 0; i < names.length; i++) results[i] = activity.checkSelfPermission(names[i]);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
    }

    /**
     * The preferences file holding the session; an empty map means the session was cleared.
     */
    SharedPreferences session(MainActivity activity) {
        return activity.getApplicationContext().getSharedPreferences("taxi_nativo", 0);
    }

    @Test public void bridgeColoursBarsAndStartsAndStopsTrackingForTrustedPageOnly() throws Exception {
        MainActivity activity = start();
        JsBridge bridge = bridge(activity);
        // A six-digit colour is applied and the three-digit one after it is not, so the status bar
        // keeps 0xFF1A2B3C, with full alpha added.
        bridge.colorBarras("#1A2B3C");
        shadowOf(Looper.getMainLooper()).idle();
        bridge.colorBarras("#FFF");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF1A2B3C, activity.getWindow().getStatusBarColor());
        // A blank token and an untrusted origin are both refused before anything is stored.
        assertFalse(bridge.iniciarSeguimiento("  ", "https://app.viajes.example"));
        assertFalse(bridge.iniciarSeguimiento("tok", "https://otra.example"));
        // Answers the dialog left open by startup, granting only notifications, so tracking can
        // start.
        answerPermissions(activity, "android.permission.POST_NOTIFICATIONS");
        assertTrue(bridge.iniciarSeguimiento("tok", "https://app.viajes.example"));
        shadowOf(Looper.getMainLooper()).idle();
        // The origin passed in is stored as the server base that the service reads.
        assertEquals("https://app.viajes.example", session(activity).getString("base", null));
        assertEquals(SeguimientoService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        bridge.detenerSeguimiento();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping must clear every session entry and stop the service.
        assertTrue(session(activity).getAll().isEmpty());
        assertEquals(SeguimientoService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Once the page has moved to an untrusted URL, the bridge answers state queries with an
        // empty object.
        activity.webClient.onPageFinished(activity.webView, "https://otra.example/");
        assertEquals("{}", bridge.estado());
    }

    @Test public void onlyPlainHttpsOnTheAppHostIsTrusted() {
        // An explicit default port 443 is still trusted.
        assertTrue(TripSupport.isTrustedUrl("https://app.viajes.example:443/pasajero/"));
        // Rejected cases: null, blank, plain http, another port, user info, a host that only
        // starts with the app host, and a path with a space.
        for (String url : new String[]{null, " ", "http://app.viajes.example/", "https://app.viajes.example:8443/",
                "https://u@app.viajes.example/", "https://app.viajes.example.otra.example/", "https://app.viajes.example/a b"}) {
            assertFalse(url, TripSupport.isTrustedUrl(url));
        }
    }

    @Test public void trustedGeolocationPromptWaitsForFineLocation() {
        MainActivity activity = start();
        // Answers the startup dialog granting nothing, so fine location is still missing.
        answerPermissions(activity);
        Boolean[] answer = {null};
        activity.chromeClient.onGeolocationPermissionsShowPrompt("https://app.viajes.example",
                (origin, allow, retain) -> answer[0] = allow);
        // Still null: the prompt is held open until the runtime permission is answered.
        assertNull(answer[0]);
        answerPermissions(activity, "android.permission.ACCESS_FINE_LOCATION");
        // Granting fine location completes the held prompt with allow.
        assertEquals(Boolean.TRUE, answer[0]);
    }

    /**
     * Replaces the static parseResult so a result gives the data URI, or null when there is no
     * intent or no URI.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
            return data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    /**
     * Image chooser with capture enabled, also used by MainActivityTest.
     */
    static WebChromeClient.FileChooserParams imageParams() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
    }

    @Config(shadows = ShadowFileChooserParams.class)
    @Test public void cameraPhotoIsHandedToPageOnlyWhenWritten() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        List<Uri[]> got = new ArrayList<>();
        activity.chromeClient.onShowFileChooser(activity.webView, value -> got.add((Uri[]) value), imageParams());
        // The first OK result comes before anything is written to cameraFile, and the page must
        // get null for it.
        activity.onActivityResult(21, Activity.RESULT_OK, null);
        activity.chromeClient.onShowFileChooser(activity.webView, value -> got.add((Uri[]) value), imageParams());
        // Writing bytes to the file makes the second OK result deliver cameraUri.
        Files.write(activity.cameraFile.toPath(), new byte[]{1, 2, 3});
        activity.onActivityResult(21, Activity.RESULT_OK, null);
        assertNull(got.get(0));
        assertArrayEquals(new Uri[]{activity.cameraUri}, got.get(1));
    }

    @Test public void photoProviderServesOnlyFilesInItsFolder() throws Exception {
        MainActivity activity = start();
        ContentResolver resolver = activity.getContentResolver();
        Uri photo = Uri.parse("content://com.ixlera.pasajero.archivos/foto.jpg");
        // A write through the resolver followed by a read must give back the same four bytes.
        try (OutputStream out = resolver.openOutputStream(photo)) { out.write("jpeg".getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = resolver.openInputStream(photo)) {
            assertEquals("jpeg", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor row = resolver.query(photo, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Column 0 is the file name and column 1 the size, four bytes for the word written.
            assertEquals("foto.jpg", row.getString(0));
            assertEquals(4, row.getLong(1));
        }
        assertEquals("image/jpeg", resolver.getType(photo));
        // A nested path and a parent reference must both fail with FileNotFoundException.
        for (String path : new String[]{"a/b.jpg", ".."}) {
            try {
                resolver.query(Uri.parse("content://com.ixlera.pasajero.archivos/" + path), null, null, null, null);
                fail(path);
            } catch (Exception expected) {
                assertTrue(expected instanceof FileNotFoundException);
            }
        }
    }

    /** Trip server on this machine: answers what the test sets, per path, and keeps the Bearer header. */
    static class TripServer {
        final HttpServer server;
        /**
         * volatile because the handler runs on the server's thread while the test changes these
         * values.
         */
        volatile int code = 200;
        volatile String current = "{\"carrera\":null}", detail = "{}", authorization;
        TripServer() throws Exception {
            // Port 0 lets the system pick a free port, which base reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/pasajero/", exchange -> {
                // Keeps the last Authorization header so the test can check the token sent.
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String path = exchange.getRequestURI().getPath();
                // Paths ending in carrera-actual get current, trip 7's detail path gets detail,
                // anything else gets an empty object; every answer uses code.
                byte[] body = (path.endsWith("/carrera-actual") ? current
                        : path.equals("/api/pasajero/carreras/7") ? detail : "{}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
        /**
         * Builds a current-trip answer for trip 7 in the given state, matching the detail path
         * above.
         */
        static String trip(String estado) {
            return "{\"carrera\":{\"id\":7,\"estado\":\"" + estado + "\",\"conductor\":{\"nombre\":\"Luis\",\"placa\":\"P-123\"}}}";
        }
    }

    /**
     * Advancing 5 s makes the next delayed poll due; idling the service's looper then runs it.
     */
    static void poll(SeguimientoService service) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf(service.handler.getLooper()).idle();
    }

    /**
     * Title and text of the notification with id 2, or null if none is posted.
     */
    static String shown(MainActivity activity) {
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(2);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test public void trackingServiceNotifiesTripChangesThenItsEndAndStops() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        bridge(activity).iniciarSeguimiento("tok", "https://app.viajes.example");
        shadowOf(Looper.getMainLooper()).idle();
        TripServer trip = new TripServer();
        // The bridge stored the trusted origin, so base is pointed at the local server afterward.
        session(activity).edit().putString("base", trip.base()).commit();
        controller.pause();
        trip.current = TripServer.trip("aceptada");
        ServiceController<SeguimientoService> running = Robolectric.buildService(SeguimientoService.class,
                new Intent(activity, SeguimientoService.class)).create().startCommand(0, 1);
        SeguimientoService service = running.get();
        // Creating the service runs a first poll, which must send the stored token as a Bearer
        // header; the aceptada state posts nothing under id 2.
        shadowOf(service.handler.getLooper()).idle();
        assertEquals("Bearer tok", trip.authorization);
        assertNull(shown(activity));
        trip.current = TripServer.trip("llego");
        poll(service);
        // The llego state shows the arrival notification with the driver's name and plate.
        assertEquals("¡Su taxi llegó!: Luis · P-123 lo está esperando.", shown(activity));
        trip.current = TripServer.trip("en_curso");
        poll(service);
        assertEquals("Viaje en curso: Buen viaje.", shown(activity));
        trip.current = "{\"carrera\":null}";
        trip.detail = "{\"estado\":\"cancelada\",\"motivo_cancelacion\":\"Conductor sin gasolina\"}";
        // With no current trip, the first two polls keep the last notification, and only the third
        // shows the cancellation reason from the detail.
        poll(service);
        poll(service);
        assertEquals("Viaje en curso: Buen viaje.", shown(activity));
        poll(service);
        assertEquals("Viaje cancelado: Conductor sin gasolina", shown(activity));
        // After reporting the end, the service stops itself and clears the session.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(session(activity).getAll().isEmpty());
        running.destroy();

        session(activity).edit().putString("token", "viejo").putString("base", trip.base()).commit();
        // With a stale token and a 401 answer, the first poll must stop the service and clear the
        // session.
        trip.code = 401;
        ServiceController<SeguimientoService> refused = Robolectric.buildService(SeguimientoService.class,
                new Intent(activity, SeguimientoService.class)).create().startCommand(0, 2);
        shadowOf(refused.get().handler.getLooper()).idle();
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        assertTrue(session(activity).getAll().isEmpty());
        refused.destroy();
        // Stops the server at once, with no delay.
        trip.server.stop(0);
    }
}
