/*
 * Shared static helpers for trip tracking. They create the notification channels, decide which
 * URLs are trusted, store the session token in private preferences (encrypted when possible) and
 * build the ongoing notification for the tracking service. isTrustedUrl gates the WebView clients,
 * the permission task and every JsBridge method. storeToken relies on getOrCreateKey, which keeps
 * one AES key under a fixed alias in the Android keystore, so a token saved earlier can be
 * decrypted with the same key later.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.ixlera.pasajero.R;
import com.ixlera.pasajero.nativo.MainActivity;
import com.ixlera.pasajero.nativo.SeguimientoService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.net.URI;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public abstract class TripSupport {
    /**
     * In the order delay, vibrate, pause, vibrate, in milliseconds: start at once, buzz for 500,
     * pause for 250, buzz for 500.
     */
    public static final long[] vibrationPattern = new long[]{0, 500, 250, 500};

    public static void createNotificationChannels(ContextWrapper contextWrapper) {
        // Notification channels exist only from API 26. Older releases use no channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = contextWrapper.getSystemService(NotificationManager.class);

        NotificationChannel tracking = TripNotifications.createTrackingChannel();
        TripNotifications.setTrackingDescription(tracking);
        TripNotifications.hideBadge(tracking);
        // Creating a channel that already exists does not apply new importance settings to it, so
        // a change here only reaches new installs unless the channel id changes.
        manager.createNotificationChannel(tracking);

        // The alert channel uses the device's default notification sound, played with
        // notification-sonification attributes.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel alerts = TripNotifications.createAlertChannel();
        TripNotifications.setAlertDescription(alerts);
        TripNotifications.enableVibration(alerts);
        alerts.setVibrationPattern(vibrationPattern);
        alerts.setSound(sound, audio);
        TripNotifications.setLockscreenVisible(alerts);
        manager.createNotificationChannel(alerts);
    }

    // Only plain https URLs on the app's own host and default port are trusted.
    public static boolean isTrustedUrl(String url) {
        // Null, empty and whitespace-only strings are rejected before parsing.
        if (url == null || StringsKt.isBlank(url)) {
            return false;
        }

        try {
            URI uri = new URI(url);
            return Intrinsics.areEqual(uri.getScheme(), "https")
                    && Intrinsics.areEqual(uri.getHost(), "app.viajes.example")
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    public static void storeToken(Context context, String token, String baseUrl) {
        // The base URL is written into the same editor, so it is committed together with whichever
        // token key is written below.
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("taxi_nativo", Context.MODE_PRIVATE)
                .edit()
                .putString("base", baseUrl);

        String encryptedToken = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // GCM with a freshly created cipher picks a new random IV for each encryption, so the
            // IV has to be saved with the data.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] iv = cipher.getIV();
            Intrinsics.checkNotNullExpressionValue(iv, "getIV(...)");
            byte[] raw = token.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(raw, "getBytes(...)");
            byte[] encrypted = cipher.doFinal(raw);
            Intrinsics.checkNotNullExpressionValue(encrypted, "doFinal(...)");
            // Stored as IV followed by ciphertext.
            byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            Intrinsics.checkNotNull(combined);
            encryptedToken = Base64.encodeToString(combined, Base64.NO_WRAP);
        } catch (Exception ignored) {
        }

        // Falls back to the plain token when encryption is unavailable.
        if (encryptedToken != null) {
            // Each branch writes one key and removes the other, so "token" and "token_c" are never
            // both present after a save. apply writes to disk in the background.
            editor.putString("token_c", encryptedToken).remove("token");
        } else {
            editor.putString("token", token).remove("token_c");
        }
        editor.apply();
    }

    public static SecretKey getOrCreateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A keystore must be loaded before it can be used; the AndroidKeyStore provider takes
            // null because it has no file or password.
            keyStore.load(null);
            Key existing = keyStore.getKey("taxi_token_v1", null);
            SecretKey key = existing instanceof SecretKey ? (SecretKey) existing : null;
            // An existing key under the alias is reused, so earlier encrypted tokens stay
            // readable. A new one is generated only when none exists.
            if (key != null) {
                return key;
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("taxi_token_v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged. storeToken catches it and falls back to storing
            // the token in plain text.
            throw sneakyThrow(thrown);
        }
    }

    public static Notification buildTrackingNotification(SeguimientoService service) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? TripNotifications.newBuilder(service, "servicio_viaje") : new Notification.Builder(service);
        builder.setSmallIcon(R.drawable.ic_stat_taxi);
        builder.setContentTitle("Viaje en curso");
        builder.setContentText("Toque para abrir Trovi");
        // Ongoing keeps the notification from being swiped away. Only-alert-once keeps reposts of
        // it silent.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);

        // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP brings back
        // an activity already on top instead of stacking a second one.
        Intent intent = new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. With request code 0 and
        // FLAG_UPDATE_CURRENT, a later call reuses the same PendingIntent and updates its extras.
        PendingIntent pending = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intrinsics.checkNotNullExpressionValue(pending, "getActivity(...)");
        builder.setContentIntent(pending);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ForegroundBehaviorHelper.applyForegroundBehavior(builder);
        }

        return builder.build();
    }

    public static Uri buildFileUri(MainActivity host, File file) {
        // Only the file's name becomes the path, so two files with the same name in different
        // folders give the same URI. The authority is the package name plus ".archivos".
        return new Uri.Builder()
                .scheme("content")
                .authority(host.getPackageName() + ".archivos")
                .appendPath(file.getName())
                .build();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics erase the cast, so the original throwable leaves the method unchanged, even if
        // it is a checked exception. The declared RuntimeException return lets callers write
        // "throw sneakyThrow(...)" so the compiler sees the method end there.
        throw (T) thrown;
    }
}
