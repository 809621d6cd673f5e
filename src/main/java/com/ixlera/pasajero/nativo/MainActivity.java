/*
 * Hosts the passenger web app in one full-screen WebView and connects it to the device. onCreate
 * installs CrashLogger, builds and configures the WebView, loads the start page or restores saved
 * history, shows any trace left by a previous crash, and asks for missing permissions. Pending
 * geolocation, camera-permission and file-chooser callbacks wait in fields until
 * onRequestPermissionsResult or onActivityResult answers them; each field is cleared before its
 * callback is invoked. The NetworkMonitor registers its connectivity callback only between onStart
 * and onStop, and the static sInForeground flag is true only between onResume and onPause.
 */
package com.ixlera.pasajero.nativo;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.model.ValueHolder;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class MainActivity extends android.app.Activity {
    /**
     * Reset to empty whenever showOfflinePage loads the offline page.
     */
    public volatile String lastUrl = "";
    /** True while the activity is resumed. */
    public static volatile boolean sInForeground;
    /**
     * Callback waiting for the chosen file uris. Every path that answers it first sets this field
     * to null, then passes either a uri array or null.
     */
    public android.webkit.ValueCallback filePathCallback;
    /**
     * The temporary photo file and its uri from createCameraIntent. They are used as the result
     * when the camera returns no uri.
     */
    public java.io.File cameraFile;
    public android.net.Uri cameraUri;
    /**
     * Kept while the camera permission (request code 14) is pending, so the chooser can be
     * reopened afterwards.
     */
    public android.webkit.WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * The page's camera capture request, granted or denied when request code 13 is answered.
     */
    public android.webkit.PermissionRequest pendingPermission;
    /**
     * Geolocation callback and its origin, invoked when request code 10 is answered.
     */
    public android.webkit.GeolocationPermissions.Callback geoCallback;
    public String geoOrigin;
    /** Tracking request that waits for the answer to the location permission. */
    public ValueHolder pendingGeoRequest;

    public boolean offlineShown;
    /** Connectivity watcher, registered between onStart and onStop. */
    public app.core.NetworkMonitor watcher;

    public android.webkit.WebView webView;

    /**
     * Both clients are built with this activity during field initialisation, before onCreate
     * attaches them to the WebView.
     */
    public final app.core.TripWebViewClient webClient = new app.core.TripWebViewClient(this);
    public final app.core.TripChromeClient chromeClient = new app.core.TripChromeClient(this);

    /** Shows a built-in offline page with a link to retry the start page. */
    public static final void showOfflinePage(final MainActivity activity, final android.webkit.WebView webView) {
        // lastUrl stays empty for as long as the offline page is shown.
        activity.offlineShown = true;
        activity.lastUrl = "";
        String html = "\n<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
                "<style>\n" +
                "  html,body{margin:0;height:100%;background:#F44F1E;color:#151515;font-family:'Nunito Sans',system-ui,sans-serif}\n" +
                "  main{min-height:100%;display:flex;flex-direction:column;align-items:center;justify-content:center;text-align:center;padding:32px 28px;box-sizing:border-box}\n" +
                "  h1{font-size:3.2rem;font-weight:900;letter-spacing:-.04em;margin:0 0 18px}\n" +
                "  h2{font-size:1.35rem;margin:0 0 8px}\n" +
                "  p{font-size:1.05rem;line-height:1.45;margin:0 0 28px;max-width:22rem}\n" +
                "  a{display:inline-block;background:#151515;color:#fff;padding:16px 34px;border-radius:14px;text-decoration:none;font-weight:800;font-size:1.05rem}\n" +
                "</style></head><body><main>\n" +
                "<h1>" + "movilo" + "</h1>\n" +
                "<h2>Sin conexión</h2>\n" +
                "<p>No se pudo abrir Movilo. Revise su internet; se reintenta sola al volver la conexión.</p>\n" +
                "<a href=\"";
        // The retry link's target is the start page, with any single and then double quote
        // removed before it is placed inside the double-quoted href.
        html = html + StringsKt.replace(StringsKt.replace("https://app.viajes.example/pasajero/", "'", "", false), "\"", "", false);
        html = html + "\">Reintentar</a>\n" +
                "</main></body></html>";
        // With a null base URL the WebView gives the page the address about:blank. Only the Retry
        // link leads back to the start page.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /** Opens the system file picker, offering the camera as well when allowed. */
    public final void openFileChooser(final android.webkit.WebChromeClient.FileChooserParams params, final boolean allowCamera) {
        try {
            android.content.Intent cameraIntent = null;
            // No camera intent is built without camera permission, so only the content picker is
            // offered.
            if (allowCamera) {
                cameraIntent = createCameraIntent();
            }
            android.content.Intent chooserIntent;
            // The camera is launched on its own only when the page requests capture and a camera
            // intent exists. Otherwise a chooser is built over the page's content intent, with the
            // camera added as an extra initial option when available.
            if (!params.isCaptureEnabled() || cameraIntent == null) {
                android.content.Intent contentIntent;
                try {
                    contentIntent = params.createIntent();
                } catch (Exception ignored) {
                    contentIntent = new android.content.Intent("android.intent.action.GET_CONTENT");
                    contentIntent.addCategory("android.intent.category.OPENABLE");
                    contentIntent.setType("*/*");
                }

                CharSequence title = params.getTitle();
                if (title == null) {
                    title = "Elegir archivo";
                }
                Intent chooser = android.content.Intent.createChooser(contentIntent, title);
                if (cameraIntent != null) {
                    chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new android.content.Intent[]{cameraIntent});
                }
                chooserIntent = chooser;
            } else {
                chooserIntent = cameraIntent;
            }
            // Request code 21 routes the user's choice to onActivityResult.
            startActivityForResult(chooserIntent, 21);
        } catch (Exception ignored) {
            // If the launch fails, the waiting callback gets null and both fields are cleared, so
            // the page is not left waiting.
            android.webkit.ValueCallback callback = this.filePathCallback;
            this.filePathCallback = null;
            this.fileChooserParams = null;
            if (callback != null) {
                callback.onReceiveValue(null);
            }
        }
    }

    /** Builds a camera intent that writes into a fresh file of the cache photo folder. */
    public final android.content.Intent createCameraIntent() {
        try {
            java.io.File cacheDir = this.getCacheDir();
            java.io.File photoDir = new java.io.File(cacheDir, "fotos");
            // Files left by earlier calls are deleted, so the folder keeps only the file created
            // next.
            photoDir.mkdirs();
            java.io.File[] listFiles = photoDir.listFiles();
            if (listFiles != null) {
                for (java.io.File file : listFiles) {
                    file.delete();
                }
            }
            java.io.File tempImageFile = new java.io.File(photoDir, "foto_" + System.currentTimeMillis() + ".jpg");
            tempImageFile.createNewFile();
            this.cameraFile = tempImageFile;
            android.net.Uri createImageUri = app.core.TripSupport.buildFileUri(this, tempImageFile);
            this.cameraUri = createImageUri;
            android.content.Intent cameraIntent = new android.content.Intent("android.media.action.IMAGE_CAPTURE");
            cameraIntent.putExtra("output", createImageUri);
            // The uri is set both as the output extra and as clip data. The flags add read and write
            // uri grants, which the camera app needs in order to write through the uri.
            cameraIntent.setClipData(android.content.ClipData.newRawUri("", createImageUri));
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return cameraIntent;
        } catch (Exception ignored) {
            this.cameraFile = null;
            this.cameraUri = null;
            return null;
        }
    }

    /** Asks for location and notification permissions that are still missing. */
    public final void requestStartupPermissions() {
        java.util.ArrayList permissionsList = new java.util.ArrayList();
        // Fine and coarse location are asked for together, but only when fine location is not
        // already granted.
        if (this.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add("android.permission.ACCESS_FINE_LOCATION");
            permissionsList.add("android.permission.ACCESS_COARSE_LOCATION");
        }

        if (!this.hasNotificationPermission()) {
            permissionsList.add("android.permission.POST_NOTIFICATIONS");
        }

        if (!permissionsList.isEmpty()) {
            // Code 10 is also the code that onRequestPermissionsResult handles for geolocation.
            // When this dialog closes, that handler therefore settles any waiting geolocation
            // callback and tracking request.
            this.requestPermissions((String[])permissionsList.toArray(new String[0]), 10);
        }
    }

    public final boolean hasCameraPermission() {
        return this.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean hasNotificationPermission() {
        boolean result;
        // Before API 33 there is no runtime notification permission, so it counts as granted.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            result = true;
        } else {
            result = this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        }

        return result;
    }

    /** Hands the picked files, or the camera photo, back to the web page. */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 21) {
            android.net.Uri[] parsedUris = null;
            // Any result other than RESULT_OK, such as a cancel, leaves parsedUris null, and the
            // page's callback receives null.
            if (resultCode == RESULT_OK) {
                parsedUris = android.webkit.WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                // When parsing yields no uri, the camera photo is used only if its file has a
                // length above zero. For example, a cancelled capture leaves the file empty, so
                // null is passed.
                if (parsedUris == null || parsedUris.length == 0) {
                    if (this.cameraFile != null && this.cameraUri != null && this.cameraFile.length() > 0L) {
                        parsedUris = new android.net.Uri[]{this.cameraUri};
                    } else {
                        parsedUris = null;
                    }
                }
            }

            android.webkit.ValueCallback callback = this.filePathCallback;
            this.filePathCallback = null;
            this.fileChooserParams = null;
            if (callback != null) {
                callback.onReceiveValue(parsedUris);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back steps through WebView history while possible; otherwise the default back action
        // runs.
        if (this.webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        } else {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public final void onCreate(final android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.content.Context context = this.getApplicationContext();
        // The current default handler is captured before it is replaced, so CrashLogger can pass
        // crashes on to it.
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new app.core.CrashLogger(context, oldHandler));
        // Built here but registered only in onStart.
        this.watcher = new app.core.NetworkMonitor(this, new app.core.ActivityHolder(this));
        app.core.TripSupport.createNotificationChannels(this);
        FrameLayout root = new FrameLayout(this);
        root.setOnApplyWindowInsetsListener(new app.core.InsetsPaddingListener());
        
        WebView.setWebContentsDebuggingEnabled(false);
        this.webView = new WebView(this);
        // The WebView and its root use the same background colour as the offline page.
        this.webView.setBackgroundColor(Color.parseColor("#F44F1E"));
        root.setBackgroundColor(Color.parseColor("#F44F1E"));
        root.addView(this.webView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.setContentView(root);

        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSaveFormData(false);
        // The safe-browsing setting exists only from API 26.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            app.core.TripNotifications.enableSafeBrowsing(settings);
        }

        // The user agent keeps WebView's default string and appends the version. For example,
        // version name 2.3 with code 45 appends "2.3 (45)". If the package lookup throws, "1.0" is
        // used.
        String originalUa = settings.getUserAgentString();
        String version = "1.0";
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            long versionCode;
            // getLongVersionCode exists from API 28; older releases read the int versionCode
            // field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
            version = packageInfo.versionName + " (" + versionCode + ")";
        } catch (Exception ignored) {
        }
        settings.setUserAgentString(originalUa + " TroviPasajeroNativo/" + version);
        
        this.webView.addJavascriptInterface(new app.core.JsBridge(this), "AndroidTaxi");
        this.webView.setWebViewClient(this.webClient);
        this.webView.setWebChromeClient(this.chromeClient);
        // After recreation the saved WebView history is restored instead of loading the start page
        // again.
        if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl("https://app.viajes.example/pasajero/");
        }
        
        // Shows the trace left by the previous crash, if any, and removes it.
        java.io.File errorLog = new java.io.File(this.getApplicationContext().getFilesDir(), "ultimo_error.txt");
        if (errorLog.exists()) {
            // If reading fails, trace falls back to empty. The file is deleted either way, so a
            // given trace is offered at most once.
            String trace = "";
            try {
                java.io.InputStreamReader inputStream = new java.io.InputStreamReader(new java.io.FileInputStream(errorLog), Charsets.UTF_8);
                try {
                    trace = TextStreamsKt.readText(inputStream);
                } catch (Throwable t) {
                    CloseableKt.closeFinally(inputStream, t);
                    throw t;
                }
                inputStream.close();
            } catch (Exception ignored) {
                trace = "";
            }

            errorLog.delete();
            // The dialog appears only when the trace is not blank. Its message shows the first 1800
            // characters, while the copy listener receives the whole trace.
            if (!StringsKt.isBlank(trace)) {
                new AlertDialog.Builder(this)
                    .setTitle("La app se cerró por un error")
                    .setMessage(StringsKt.take(trace, 1800))
                    .setPositiveButton("Copiar", new app.core.ClipboardCopyListener(this, trace))
                    .setNegativeButton("Cerrar", null)
                    .show();
            }
        }
        
        // Runs after the start page has begun loading, so the permission dialog appears over the
        // page.
        requestStartupPermissions();
    }

    @Override
    public final void onDestroy() {
        this.webView.removeJavascriptInterface("AndroidTaxi");
        this.webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(android.content.Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent rather than the one that
        // started the activity.
        this.setIntent(intent);
    }

    @Override
    public final void onPause() {
        sInForeground = false;
        super.onPause();
    }

    /**
     * Completes the pending location, camera or file chooser requests once the user has
     * answered the permission dialog.
     */
    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            // The answer follows the current fine-location state rather than grantResults, which
            // also covers the startup request that uses this code. Passing false as the retain
            // argument means the WebView does not remember the decision.
            boolean granted = this.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            android.webkit.GeolocationPermissions.Callback callback = this.geoCallback;
            if (callback != null) {
                callback.invoke(this.geoOrigin, granted, false);
            }
            this.geoCallback = null;
            this.geoOrigin = null;
            // A waiting tracking request starts whether or not location was granted. The session
            // is saved with pending.value as a String, then SeguimientoService is started, through
            // the foreground-service path from API 26.
            ValueHolder pending = this.pendingGeoRequest;
            this.pendingGeoRequest = null;
            if (pending != null) {
                app.core.TripSupport.storeToken(this, (String) pending.value, "https://app.viajes.example");
                android.content.Intent intent = new android.content.Intent(this, SeguimientoService.class);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    app.core.TripNotifications.startServiceCompat(this, intent);
                    return;
                }
                startService(intent);
            }
        } else if (requestCode == 13) {
            android.webkit.PermissionRequest request = this.pendingPermission;
            this.pendingPermission = null;
            if (hasCameraPermission()) {
                if (request != null) {
                    request.grant(new String[]{"android.webkit.resource.VIDEO_CAPTURE"});
                }
            } else if (request != null) {
                request.deny();
            }
        } else if (requestCode == 14) {
            android.webkit.WebChromeClient.FileChooserParams params = this.fileChooserParams;
            if (params != null) {
                openFileChooser(params, hasCameraPermission());
                return;
            }

            android.webkit.ValueCallback callback = this.filePathCallback;
            filePathCallback = null;
            fileChooserParams = null;
            if (callback != null) {
                callback.onReceiveValue(null);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        sInForeground = true;
    }

    /** Keeps the WebView's navigation state across recreation. */
    @Override
    public final void onSaveInstanceState(android.os.Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        super.onSaveInstanceState(outState);
        if (this.webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        this.webView.saveState(outState);
    }

    /** Starts listening for network changes. */
    @Override
    public final void onStart() {
        super.onStart();
        if (this.watcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vigia");
            throw null;
        }
        app.core.NetworkMonitor monitor = this.watcher;
        // NetworkMonitor.registered records whether its callback is registered, not whether the
        // device is online. It prevents double registration and becomes true only after
        // registration succeeds.
        if(monitor.registered == false) {
            try {
                ConnectivityManager.NetworkCallback callback = monitor.stateListener;
                android.net.NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                monitor.connectivityManager.registerNetworkCallback(request, callback);
                monitor.registered = true;
            } catch(Exception unused) {}
        }
    }

    /** Stops listening for network changes. */
    @Override
    public final void onStop() {
        if (this.watcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vigia");
            throw null;
        }

        app.core.NetworkMonitor monitor = this.watcher;
        // Unregisters only when registered, and the flag is cleared even if unregistering throws.
        if (monitor.registered) {
            try {
                monitor.connectivityManager.unregisterNetworkCallback(monitor.stateListener);
            } catch (Exception unused) {}
            monitor.registered = false;
        }

        super.onStop();
    }


}
