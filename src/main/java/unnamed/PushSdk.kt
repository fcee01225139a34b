/*
 * Holds process-wide push state and connects setup, token refresh and notification-click handling.
 * configure stores the public key and API URL in the "ialert_setup" preferences. When a device id
 * and token are given, it also saves a registration and drops the cached PushManager, so
 * getPushManager rebuilds it from those preferences on its next call. refreshToken asks the
 * manager's API for the app config and, for type "app", gets a Firebase Messaging token through
 * fetchToken, caching it as "fcm_token". handleNotificationClick reports a tapped notification to
 * the manager, may forward it to a click listener, and then opens a link from its extras.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.coroutines.resume
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

object PushSdk {

    @JvmField val listeners = CopyOnWriteArraySet<Any>()
    var contextRef: WeakReference<Context>? = null
    var enabled = true

    /**
     * Read and replaced under synchronized(this) in configure and getPushManager; null means the
     * next getPushManager call builds a fresh manager.
     */
    @Volatile var pushManager: PushManager? = null
    var retryCount = 0

    var started = false
    @JvmField var ready = false
    /**
     * Read under the object lock; when true, click extras are kept in pendingData and handed to
     * clickListener.
     */
    var forwardClicks = false
    @JvmField @Volatile var clickListener: ClickListenerHolder? = null
    var pendingClick = false
    var pendingData: Map<String, String>? = null

    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(0))

    val state = SdkState()

    // Link schemes that are never opened from a notification.
    val blockedSchemes = setOf(
        "javascript","file","content","data","intent"
    )

    fun configure(ctx: Context, key: String, apiUrl: String, deviceId: String?, token: String?) {
        val app = ctx.applicationContext
        app.getSharedPreferences("ialert_setup", Context.MODE_PRIVATE).edit()
            .putString("public_key", key)
            .putString("api_url", apiUrl)
            .apply()
        if (deviceId != null && token != null) {
            val prefs = app.applicationContext.getSharedPreferences("ialert", Context.MODE_PRIVATE)
            // The key is trimmed only here, so a key of " abc " is stored raw in setup but
            // registered under "ialert:abc:registration".
            val registrationKey = "ialert:" + key.trim() + ":registration"
            val registration: String? = JSONObject().put("device_id", deviceId).put("device_token", token).toString()
            val editor = prefs.edit()
            if (registration == null) {
                editor.remove(registrationKey)
            } else {
                editor.putString(registrationKey, registration)
            }
            editor.apply()
            // Stopping and clearing the manager makes the next getPushManager build one that uses
            // the new credentials.
            synchronized(this) { pushManager?.stop(); pushManager = null }
        }
    }

    /**
     * The whole build runs under the lock, so concurrent callers share one instance. It returns
     * null until configure has stored a public key, and falls back to the default API URL when
     * none was stored.
     */
    fun getPushManager(context: Context): PushManager? = synchronized(this) {
        pushManager ?: run {
            val app = context.applicationContext
            val setup = app.getSharedPreferences("ialert_setup", Context.MODE_PRIVATE)
            val key = setup.getString("public_key", null) ?: return null
            setup.edit().putString("public_key", key).apply()
            val watcher = ConnectivityWatcher(app)
            watcher.start()
            val apiUrl = setup.getString("api_url", null)
            val gw = "wss://gw.push-service.example/v1/connect"
            val storage = DeviceStorage(app)
            val transport = TransportFactory(2)
            val backoff = BackoffPolicy(28)
            val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(1))
            val defaults = PushConfig(key, storage, "https://api.push-service.example/api/v1", gw, transport, backoff, scheduler)
            val pm = PushManager(
                if (apiUrl != null) PushConfig(key, storage, apiUrl, gw, transport, backoff, scheduler) else defaults
            )
            // The watcher is started before the manager exists and is then attached as a
            // connection listener.
            pm.connectionListeners.add(ConnectivityListener(watcher))
            pushManager = pm
            pm
        }
    }

    /**
     * Fallbacks: a failed config fetch returns the cached token, a non-"app" type clears the cache
     * and returns null, and a failed or null token fetch also returns the cached token.
     */
    suspend fun refreshToken(context: Context, pm: PushManager): String? {
        val prefs = context.getSharedPreferences("ialert_setup", Context.MODE_PRIVATE)
        val cached = prefs.getString("fcm_token", null)
        val t = runCatching { pm.api.fetchConfig(context.packageName) }.getOrNull() ?: return cached
        if (t.type != "app") { prefs.edit().remove("fcm_token").apply(); return null }
        val token = runCatching { fetchToken(context, t) }.getOrNull() ?: return cached
        prefs.edit().putString("fcm_token", token).apply()
        return token
    }

    suspend fun fetchToken(context: Context, t: AppConfig): String? {
        val settings = t.firebase
        // Without settings, a token comes only from the app named "[DEFAULT]"; otherwise the
        // result is null.
        if (settings == null) {
            // Without own Firebase settings only the host app's default Firebase app is used.
            val apps = FirebaseApp.getApps(context)
            if (apps.isNotEmpty()) {
                for (app in apps) {
                    if (app.name == "[DEFAULT]") {
                        val messaging = FirebaseMessaging.getInstance()
                        return suspendCoroutine<String?> { cont ->
                            messaging.token.addOnCompleteListener { task ->
                                cont.resume(if (task.isSuccessful) task.result else null)
                            }
                        }
                    }
                }
            }
            return null
        }
        // An existing "ialert" app is reused because FirebaseApp rejects a second initialization
        // under the same name.
        val provider = FirebaseApp.getApps(context).find { it.name == "ialert" } ?: run {
            val o = FirebaseOptions.Builder()
                .setProjectId(settings.projectId)
                .setApplicationId(settings.applicationId)
                .setApiKey(settings.apiKey)
                .setGcmSenderId(settings.senderId)
                .build()
            FirebaseApp.initializeApp(context, o, "ialert")
        }
        val messaging = provider.get(FirebaseMessaging::class.java)
        // Suspends until the token task completes; a failed task resumes with null instead of
        // throwing.
        return suspendCoroutine<String?> { cont ->
            messaging.token.addOnCompleteListener { task ->
                cont.resume(if (task.isSuccessful) task.result else null)
            }
        }
    }


    /**
     * Returns true only when an activity was started for a link; reporting and forwarding can
     * happen even when it returns false.
     */
    fun handleNotificationClick(activity: Activity, bundle: Bundle?): Boolean {
        // Null values are dropped and every other value is kept through toString, so extras are
        // all strings.
        val extras = if (bundle == null) return false else bundle.keySet().mapNotNull { k -> bundle.get(k)?.let { k to it.toString() } }.toMap()
        val id = extras["ialert_id"]?.takeIf { it.isNotBlank() } ?: return false
        // The click is reported in a coroutine that is started and not awaited, so this method
        // returns before handleClick finishes.
        getPushManager(activity)?.let { pm ->
            suspend { pm.handleClick(extras) }.startCoroutine(CompletionContinuation(2))
        }

        if (synchronized(this) { forwardClicks }) {
            synchronized(this) { pendingData = extras }
            clickListener?.let { holder ->
                val listener = holder.listener
                MainThread.handler.post { listener.onNotificationClick(extras) }
            }
        }
        // ialert_url wins over url, and blank counts as missing: ialert_url "" with url set to an
        // https link uses the url.
        val link = extras["ialert_url"]?.takeIf { it.isNotBlank() } ?: extras["url"]?.takeIf { it.isNotBlank() } ?: return false
        // Text without a scheme, such as a bare path, is rejected.
        val uri = Uri.parse(link).takeIf { it.scheme != null } ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        // The scheme is lowercased first, so "JavaScript:" is blocked as well.
        if (scheme in blockedSchemes) return false

        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Web links may open in any handler; other schemes are first limited to this app's
        // package.
        val handled = if (scheme == "http" || scheme == "https") {
            runCatching { activity.startActivity(intent) }.isSuccess
        }
        else {
            // Try to open the link inside this app, then fall back to its launcher activity
            val startres = runCatching { activity.startActivity(Intent(intent).setPackage(activity.packageName)) }
            if (startres.isFailure) {
                // The launcher activity gets the link both as intent data and in the ialert_url
                // extra.
                val launcher_intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return false
                runCatching {activity.startActivity(launcher_intent.setData(uri).putExtra("ialert_url", uri.toString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
            } else true
        }

        // A startActivity call that threw yields false.
        return handled
    }

}
