/*
 * Foreground service that polls the server for the passenger's current trip on its own
 * HandlerThread and notifies when the trip's state changes while the app is in the background.
 * onStartCommand loads the saved session, decrypting the stored token or passing an older plain
 * one to TripSupport.storeToken, then posts the first poll. poll compares each answer with the
 * last trip id and state, and after three empty answers notifyTerminalStatus reports how the trip
 * ended. A 401, a missing session or a failed foreground start ends in clearSessionAndStop, which
 * runs once and erases the stored session.
 */
package com.ixlera.pasajero.nativo

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Base64
import android.util.Log
import app.core.ForegroundCompat
import app.core.PollingTask
import app.core.StatusMessage
import app.core.TripNotifications
import app.core.TripSupport
import com.ixlera.pasajero.R
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class SeguimientoService : Service() {

    companion object {
        /**
         * Set once a session is loaded and polling is posted, and cleared in onDestroy; repeated
         * start commands do not post a second poll loop.
         */
        @JvmField
        @Volatile
        var running = false

        @JvmStatic
        fun pollCurrentTrip(service: SeguimientoService) = service.poll()
    }

    private lateinit var workerThread: HandlerThread
    internal lateinit var handler: Handler

    /**
     * Set by clearSessionAndStop and onDestroy; once it is true, clearSessionAndStop returns at
     * once, so the session is erased at most once.
     */
    @JvmField
    @Volatile
    internal var stopped = false

    // Último estado visto, para notificar SOLO cuando cambia (no repetir la misma alerta).
    private var tripId: String? = null
    private var tripState: String? = null
    /**
     * Filled only in onStartCommand; an empty token or base URL stops the service before any poll.
     */
    private var token = ""
    private var baseUrl = ""
    private val pollTask = PollingTask(this)
    // Polls seguidos sin carrera activa. Al acumular varios se consulta el detalle de
    // la última carrera para notificar su final.
    private var emptyPolls = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        TripSupport.createNotificationChannels(this)
        // pollTask is posted to this handler, so it runs on this thread's looper and not on the
        // main thread.
        workerThread = HandlerThread("trovi-seguimiento").apply { start() }
        handler = Handler(workerThread.looper)
    }

    override fun onDestroy() {
        stopped = true
        running = false
        handler.removeCallbacksAndMessages(null)
        workerThread.quitSafely()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Going foreground comes first, even on repeat starts, because Android expects a
            // foreground service to call startForeground soon after it is started.
            val notification = TripSupport.buildTrackingNotification(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundCompat.startForegroundNotification(this, notification)
            } else {
                startForeground(1, notification)
            }
        } catch (error: Exception) {
            // Android puede rechazar el servicio en primer plano; se registra y se
            // detiene el servicio.
            Log.e("TroviSeguimiento", "No se pudo iniciar en primer plano", error)
            clearSessionAndStop()
            return START_NOT_STICKY
        }
        // A repeat start while polling skips the session load and returns START_STICKY without
        // posting another poll.
        if (!running) {
            val prefs = applicationContext.getSharedPreferences("taxi_nativo", MODE_PRIVATE)
            val encoded = prefs.getString("token_c", null)
            token = when {
                encoded != null -> try {
                    // Los primeros 12 bytes son el IV de AES-GCM; el resto, el texto cifrado.
                    val bytes = Base64.decode(encoded, Base64.NO_WRAP)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, TripSupport.getOrCreateKey(), GCMParameterSpec(128, bytes, 0, 12))
                    String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
                } catch (_: Exception) {
                    null
                }.orEmpty()
                else -> {
                    // Without an encrypted token, an older plain token is read and, if a base URL
                    // is also saved, handed to TripSupport.storeToken; the plain value is still
                    // used for this run.
                    val plain = prefs.getString("token", null)
                    if (plain != null) prefs.getString("base", null)?.let { TripSupport.storeToken(this, plain, it) }
                    plain.orEmpty()
                }
            }
            baseUrl = applicationContext.getSharedPreferences("taxi_nativo", MODE_PRIVATE)
                .getString("base", null).orEmpty()
            if (token.isEmpty() || baseUrl.isEmpty()) {
                clearSessionAndStop()
                return START_NOT_STICKY
            }
            running = true
            handler.post(pollTask)
        }
        return START_STICKY
    }

    internal fun poll() {
        val result = httpGet("/pasajero/carrera-actual")
        // A 401 means the session is no longer accepted, so it is erased and tracking stops.
        if (result.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            clearSessionAndStop()
            return
        }
        // Other codes, including -1 from httpGet on network errors, and bodies that do not parse
        // skip this round without changing emptyPolls or the stored trip.
        if (result.code != HttpURLConnection.HTTP_OK) return
        val body = try {
            JSONObject(result.message)
        } catch (_: Exception) {
            return
        }
        val carrera = body.optJSONObject("carrera")
        if (carrera == null) {
            // Sin carrera activa: tras varias respuestas seguidas se consulta el detalle
            // para notificar el resultado y se detiene el servicio.
            emptyPolls++
            if (emptyPolls >= 3) {
                // Only a present carrera resets the count, so three empty 200 answers reach this
                // point even with failed requests between them.
                notifyTerminalStatus()
                clearSessionAndStop()
            }
            return
        }
        emptyPolls = 0
        // A carrera without an id still resets emptyPolls but leaves the stored trip unchanged.
        val id = carrera.opt("id")?.toString() ?: return
        val estado = carrera.optString("estado")
        // La primera vez solo registra el estado de partida; después se notifica
        // cuando cambia.
        if (id != tripId) {
            // The first time an id is seen only its state is recorded, so a trip that was already
            // accepted is not announced as aceptada.
            tripId = id
            tripState = estado
            return
        }
        if (estado == tripState) return
        // The state is stored before the foreground check, so a change seen while the app is open
        // is not announced later in the background.
        tripState = estado
        if (MainActivity.sInForeground) return
        val conductor = carrera.optJSONObject("conductor")
        val nombre = conductor?.optString("nombre")?.takeUnless { it.isBlank() }
        val placa = conductor?.optString("placa")?.takeUnless { it.isBlank() }
        // Example: nombre N and placa P give "N · P", a blank nombre gives only P, and both blank
        // give an empty string, so the generic wording is used.
        val detalle = listOfNotNull(nombre, placa).joinToString(" · ")
        // Any state other than these three is recorded but shows no notification.
        when (estado) {
            "aceptada" -> showNotification(
                "Su taxi está en camino",
                if (detalle.isNotEmpty()) "$detalle aceptó su viaje." else "Un conductor aceptó su viaje.",
            )
            "llego" -> showNotification(
                "¡Su taxi llegó!",
                if (detalle.isNotEmpty()) "$detalle lo está esperando." else "Su conductor lo está esperando.",
            )
            "en_curso" -> showNotification("Viaje en curso", "Buen viaje.")
        }
    }

    // Consulta el detalle de la última carrera para notificar al pasajero si el viaje
    // terminó o fue cancelado. Solo se llama cuando ya no hay carrera activa.
    private fun notifyTerminalStatus() {
        // Nothing is shown while the app is in the foreground or if this service never saw a trip
        // id.
        if (MainActivity.sInForeground) return
        val id = tripId ?: return
        val result = httpGet("/pasajero/carreras/$id")
        if (result.code != HttpURLConnection.HTTP_OK) return
        val trip = try {
            JSONObject(result.message)
        } catch (_: Exception) {
            return
        }
        when (trip.optString("estado")) {
            "finalizada" -> showNotification(
                "Viaje finalizado",
                "Gracias por viajar con nosotros. Toque para calificar a su conductor.",
            )

            "cancelada" -> {
                val motivo = trip.optString("motivo_cancelacion")
                showNotification(
                    "Viaje cancelado",
                    if (motivo.isBlank()) "Su viaje fue cancelado." else motivo,
                )
            }
        }
    }

    private fun showNotification(title: String, message: String) {
        // From Android O the builder is tied to the viaje_v1 channel. Older versions have no
        // channels, so sound and vibration are set on the notification itself further down.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TripNotifications.newBuilder(this, "viaje_v1")
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // Tapping reopens MainActivity. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent.
        val launch = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        @Suppress("DEPRECATION")
        val notification = builder
            .setSmallIcon(R.drawable.ic_stat_taxi)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setPriority(Notification.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(launch)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .apply {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    setDefaults(Notification.DEFAULT_SOUND)
                    setVibrate(TripSupport.vibrationPattern)
                }
            }
            .build()
        // Fixed id 2 makes each trip notification replace the previous one, apart from id 1 given
        // to startForeground. A SecurityException, such as a denied notification permission, is
        // swallowed so polling goes on.
        try {
            getSystemService(NotificationManager::class.java)!!
                .notify(2, notification)
        } catch (_: SecurityException) {
        }
    }

    // Detiene el seguimiento una sola vez y borra la sesión guardada.
    private fun clearSessionAndStop() {
        if (stopped) return
        stopped = true
        // Removes pending polls so that none runs after the session is erased.
        handler.removeCallbacksAndMessages(null)
        applicationContext.getSharedPreferences("taxi_nativo", MODE_PRIVATE).edit()
            .remove("token")
            .remove("token_c")
            .remove("base")
            .apply()
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }

    private fun httpGet(path: String): StatusMessage {
        var connection: HttpURLConnection? = null
        return try {
            // Example: base URL B and path /pasajero/carrera-actual request
            // B/api/pasajero/carrera-actual with the token as a Bearer header.
            connection = (URL("$baseUrl/api$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 10000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
            val code = connection.responseCode
            // Codes 400 and above are read from errorStream, which can be null; that gives an
            // empty body.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val content = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            StatusMessage(code, content)
        } catch (error: Exception) {
            // A timeout (8 s connect, 10 s read) or any other exception becomes code -1 with its
            // message, which callers treat as a non-OK result.
            StatusMessage(-1, error.message.orEmpty())
        } finally {
            connection?.disconnect()
        }
    }
}
