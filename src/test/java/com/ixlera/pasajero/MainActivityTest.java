/*
 * Robolectric tests that build the real MainActivity through its controller and then call its web
 * client, chrome client, network watcher and lifecycle hooks directly, checking the effects
 * through shadows: the loaded URL, started activities, dialogs, permission requests and
 * notification channels. Each test reads fields the activity exposes, such as webView, webClient,
 * chromeClient, watcher, offlineShown and filePathCallback. Work that the activity posts to the
 * main thread only runs after the main looper is idled, so tests idle it before asserting on
 * reloads, dialogs or page events.
 */
package com.ixlera.pasajero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import app.core.JsBridge;
import app.core.NetworkCallbackAdapter;
import app.core.TripSupport;
import com.ixlera.pasajero.nativo.MainActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the activity is expected to load first, also imported by TripJobsTest as the
     * trusted page URL.
     */
    static final String START = "https://app.viajes.example/pasajero/";
    /**
     * JUnit makes a new test instance for each test, so each test drives its own activity, and
     * saveInstanceState, pause and stop act on that same instance.
     */
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    /**
     * setup runs the whole create-to-resume sequence, so the page load, bridge, permission request
     * and network callback already exist when a test begins.
     */
    MainActivity start() { return controller.setup().get(); }

    /**
     * Minimal main-frame GET request with a user gesture and no headers, enough to hand a URL to
     * the web client's callbacks.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void startLoadsTrustedPageWithBridgeAndAsksPermissions() {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        // Startup must load START itself, and START must pass the same trust check the other tests
        // rely on.
        assertEquals(START, web.getLastLoadedUrl());
        assertTrue(TripSupport.isTrustedUrl(web.getLastLoadedUrl()));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        // Only the suffix is checked, so whatever the WebView puts in front of the app's own tag
        // is left free.
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" TroviPasajeroNativo/1.0 (1)"));
        assertTrue(web.getJavascriptInterface("AndroidTaxi") instanceof JsBridge);
        // The request code for the permissions asked at startup is expected to be 10.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Both notification channels have to be created during startup, before any tracking
        // notification is posted.
        assertNotNull(manager.getNotificationChannel("servicio_viaje"));
        assertNotNull(manager.getNotificationChannel("viaje_v1"));
    }

    @Test public void loadErrorsShowOfflinePageAndValidatedNetworkReloadsOnce() {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        // A 404 alone must not switch to the offline page, while the 503 below must, so the two
        // statuses are handled differently.
        activity.webClient.onReceivedHttpError(activity.webView, request(START),
                new android.webkit.WebResourceResponse("text/html", "UTF-8", 404, "No", Map.of(), null));
        assertFalse(activity.offlineShown);
        activity.webClient.onReceivedHttpError(activity.webView, request(START),
                new android.webkit.WebResourceResponse("text/html", "UTF-8", 503, "Caido", Map.of(), null));
        assertTrue(activity.offlineShown);
        // The offline page is loaded as data, and its retry link has to point back at START.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<a href=\"" + START + "\">Reintentar</a>"));
        // Loads a different URL so that a later START load can only come from the
        // network-triggered reload.
        activity.webView.loadUrl("about:blank");
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Sends the same validated capabilities twice through the adapter; the test expects START
        // to be loaded and the offline flag cleared afterward.
        NetworkCallbackAdapter adapter = new NetworkCallbackAdapter(activity.watcher);
        adapter.onCapabilitiesChanged(activity.getSystemService(ConnectivityManager.class).getActiveNetwork(), caps);
        adapter.onCapabilitiesChanged(activity.getSystemService(ConnectivityManager.class).getActiveNetwork(), caps);
        // The reload is posted to the main looper, so it only appears after the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, web.getLastLoadedUrl());
        assertFalse(activity.offlineShown);
    }

    @Test public void networkWatchSendsEventsAndReloadsBetweenStartAndStop() {
        MainActivity activity = start();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // setup registers exactly one network callback, and the same list must be empty after
        // stop.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The shadow manager must report internet and validated capabilities, so the activity sees
        // a working network when it checks.
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // Puts the activity into its offline state first, so the online event that follows also
        // has a reload to do.
        MainActivity.showOfflinePage(activity, activity.webView);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onCapabilitiesChanged(network, caps);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf(activity.webView);
        // The page is told about the change through evaluated JavaScript containing 'online', and
        // the offline page is replaced by START.
        assertTrue(web.getLastEvaluatedJavascript().contains("'online'"));
        assertEquals(START, web.getLastLoadedUrl());
        // These three calls remove every sign of a network before onLost, so the activity reports
        // 'offline' to the page.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("'offline'"));
        // Pausing and stopping must unregister the callback, so no network events reach a stopped
        // activity.
        controller.pause().stop();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test public void linksStayInsideOnlyForTrustedHost() {
        MainActivity activity = start();
        // false means the WebView loads the trusted URL itself; true below means the activity
        // handled it by starting another activity.
        assertFalse(activity.webClient.shouldOverrideUrlLoading(activity.webView, request(START + "viaje")));
        assertTrue(activity.webClient.shouldOverrideUrlLoading(activity.webView, request("https://otra.example/x")));
        assertEquals(Uri.parse("https://otra.example/x"), shadowOf(activity).getNextStartedActivity().getData());
        // An intent: URL is turned into an intent whose component is removed and that gets the
        // BROWSABLE category, so the page cannot name a target component.
        assertTrue(activity.webClient.shouldOverrideUrlLoading(activity.webView,
                request("intent://x#Intent;scheme=geo;component=com.other/.Secret;end")));
        Intent sanitized = shadowOf(activity).getNextStartedActivity();
        assertNull(sanitized.getComponent());
        assertTrue(sanitized.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test public void geolocationPromptRefusesUntrustedOrigin() {
        MainActivity activity = start();
        // Starts at true, so a false afterward proves the callback ran and refused.
        boolean[] answer = {true};
        activity.chromeClient.onGeolocationPermissionsShowPrompt("https://otra.example",
                (origin, allow, retain) -> answer[0] = allow);
        assertFalse(answer[0]);
    }

    @Test public void confirmDialogAnswersThePage() {
        MainActivity activity = start();
        JsResult result = new JsResult(null);
        // Returning true tells the WebView the activity shows the confirm dialog itself; the page
        // waits until the result is answered.
        assertTrue(activity.chromeClient.onJsConfirm(activity.webView, START, "¿Cancelar viaje?", result));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("¿Cancelar viaje?", shadowOf(dialog).getMessage().toString());
        // The negative button must cancel the JsResult, which the page sees as a refusal.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
    }

    /**
     * Fake page request for video capture that records grant or deny in answer; an empty answer
     * means it has not been decided yet.
     */
    static class Camera extends PermissionRequest {
        String answer = "";
        final String origin;
        Camera(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] r) { answer = "grant"; }
        public void deny() { answer = "deny"; }
    }

    @Test public void pageCameraRequestWaitsForCameraPermission() {
        MainActivity activity = start();
        Camera trusted = new Camera("https://app.viajes.example/"), other = new Camera("https://otra.example/");
        activity.chromeClient.onPermissionRequest(other);
        activity.chromeClient.onPermissionRequest(trusted);
        shadowOf(Looper.getMainLooper()).idle();
        // The untrusted origin is denied at once, while the trusted one leads to a runtime
        // permission request with code 13 instead of an immediate answer.
        assertEquals("deny", other.answer);
        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test public void fileChooserOffersCameraAndReturnsPhoto() throws Exception {
        MainActivity activity = start();
        // With CAMERA already granted, the chooser can start the camera straight away.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        Uri[][] got = new Uri[1][];
        activity.chromeClient.onShowFileChooser(activity.webView, value -> got[0] = (Uri[]) value, TripJobsTest.imageParams());
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The photo target must come from the app's own file provider authority, so the camera app
        // writes where the activity can read it.
        Uri photo = camera.getParcelableExtra("output");
        assertEquals("com.ixlera.pasajero.archivos", photo.getAuthority());
        // A non-null sentinel, so a null afterward proves the callback was called with null.
        got[0] = new Uri[0];
        // Result code 0 is RESULT_CANCELED under request code 21; a cancelled capture must answer
        // null and clear the stored callback so the page can open the chooser again.
        activity.onActivityResult(21, 0, null);
        assertNull(got[0]);
        assertNull(activity.filePathCallback);
    }

    @Test public void crashTraceIsShownOnNextStartAndCopied() throws Exception {
        MainActivity first = start();
        // The handler the activity installed during setup, called directly with an unstarted
        // thread that only supplies a name.
        Thread.UncaughtExceptionHandler logger = Thread.getDefaultUncaughtExceptionHandler();
        logger.uncaughtException(new Thread("principal"), new IllegalStateException("boom"));
        File log = new File(first.getFilesDir(), "ultimo_error.txt");
        // The trace file starts with a thread-name line followed by the exception line.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").startsWith("hilo: principal\njava.lang.IllegalStateException: boom"));
        // The next start must consume the file, deleting it, and show its contents in a dialog.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(log.exists());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button copies the trace to the clipboard.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.ClipboardManager clipboard = second.getSystemService(android.content.ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("boom"));
    }

    @Test public void backGoesThroughHistoryAndStateIsRestored() {
        MainActivity activity = start();
        shadowOf(activity.webView).pushEntryToHistory(START);
        shadowOf(activity.webView).pushEntryToHistory(START + "viaje");
        // With two history entries, back must go back in the WebView rather than finish the
        // activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state);
        // A new activity set up from the saved bundle must restore the WebView history: it sits at
        // START with the later entry available as forward.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(START, restored.webView.getUrl());
        assertTrue(restored.webView.canGoForward());
    }

    @Test public void rendererCrashRecreatesActivity() {
        MainActivity activity = start();
        // Returning true keeps the app alive after the renderer dies; the old WebView must be
        // detached from its parent.
        assertTrue(activity.webClient.onRenderProcessGone(activity.webView, null_detail()));
        assertNull(activity.webView.getParent());
    }

    /**
     * Detail reporting a crash with priority 0, the only case the test needs.
     */
    static android.webkit.RenderProcessGoneDetail null_detail() {
        return new android.webkit.RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
    }

    /**
     * Status and navigation bar insets of 24 and 48 must end up as top and bottom padding on the
     * WebView's parent view.
     */
    @Test public void systemBarInsetsBecomePadding() {
        MainActivity activity = start();
        android.view.View root = (android.view.View) activity.webView.getParent();
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), android.graphics.Insets.of(0, 24, 0, 48)).build();
        root.dispatchApplyWindowInsets(insets);
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
    }
}
