package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import org.json.JSONObject

/** What a PushManager needs: the app's public key, its storage, the server's URLs and the
    HTTP client, backoff and scheduler of its connections. */
class PushConfig(
  val publicKey: String,
  val storage: DeviceStorage,
  val apiBaseUrl: String,
  val realtimeUrl: String,
  val apiOptions: TransportFactory,
  val realtimeOptions: BackoffPolicy,
  val realtimeExtras: ScheduledExecutorService,
)

/** The SDK's preferences on the device: the "ialert" file. */
class DeviceStorage(context: Context) {
  val preferences: SharedPreferences = context.getSharedPreferences("ialert", Context.MODE_PRIVATE)
}

/** Makes the HTTP client of the API, keeping at most maxIdleConnections open. */
class TransportFactory(private val maxIdleConnections: Int) {
  fun create(): OkHttpClient = OkHttpClient.Builder()
    .connectionPool(ConnectionPool(maxIdleConnections, 5, TimeUnit.MINUTES))
    .build()
}

/** Delay before reconnect attempt n: half a second, doubled each time, at most maxSeconds. */
class BackoffPolicy(private val maxSeconds: Int) {
  fun delayMillis(attempt: Int): Long = minOf(500L shl minOf(attempt, 16), maxSeconds * 1000L)
}

object StorageScope {
  fun forKey(publicKey: String): String = publicKey.trim()
}

class RegistrationInfo(@JvmField val deviceId: String, @JvmField val deviceToken: String)

class DeviceInfo(val id: String)

/** Options of a registration; none are set yet. */
class RegistrationOptions

/** One inbox entry as the server lists it: its state and the message's fields. */
class InboxItem(val id: String, val deliveredAt: String?, val read: Boolean, val fields: JSONObject)

enum class AckStatus(val value: String) { DELIVERED("delivered"), CLICKED("clicked") }

/** PUSH messages are shown as notifications; INBOX ones stay in the inbox. */
enum class MessageKind(@JvmField val value: String) {
  PUSH("push"), INBOX("inbox");

  companion object {
    fun from(value: String?): MessageKind = entries.firstOrNull { it.value == value } ?: PUSH
  }
}

class SenderInfo(@JvmField val senderId: String?, @JvmField val senderName: String?, @JvmField val avatarUrl: String?)

class PushMessage(
  @JvmField val id: String,
  @JvmField val kind: MessageKind,
  @JvmField val title: String?,
  @JvmField val body: String?,
  @JvmField val data: JSONObject,
  @JvmField val sender: SenderInfo?,
  @JvmField val imageUrl: String?,
  @JvmField val sound: String?,
  @JvmField val url: String?,
)

/** The app's settings on the server: its type and, for type "app", its own Firebase project. */
class AppConfig(val type: String, val firebase: Firebase?) {
  class Firebase(val projectId: String, val applicationId: String, val apiKey: String, val senderId: String)
}

class PushException(val status: Int, val retryAfterSeconds: Int, val code: String, message: String) :
  Exception(message)

/** Shows the messages that markSeen hands it. */
class NotificationReceiver(val presenter: NotificationHelper)

object SdkExecutors {
  val delivery: Executor = Executors.newSingleThreadExecutor()
}

object Errors {
  fun unsupported(): Nothing = throw UnsupportedOperationException()

  fun io(message: String): Nothing = throw IOException(message)
}

fun splitIntoBatches(ids: List<String>): List<List<String>> = ids.chunked(100)

object PushUtils {
  private fun JSONObject.text(key: String): String? = optString(key).takeIf { it.isNotEmpty() }

  /** A sender, kept only when it has an id or a name. */
  private fun sender(id: String?, name: String?, avatarUrl: String?): SenderInfo? =
    if (id != null || name != null) SenderInfo(id, name, avatarUrl) else null

  /** The message of an inbox entry. */
  fun toMessage(item: InboxItem): PushMessage {
    val f = item.fields
    val sender = f.optJSONObject("sender")?.let { sender(it.text("id"), it.text("name"), it.text("avatar_url")) }
    return PushMessage(
      item.id, MessageKind.from(f.text("kind")), f.text("title"), f.text("body"),
      f.optJSONObject("data") ?: JSONObject(), sender, f.text("image_url"), f.text("sound"), f.text("url")
    )
  }

  /** The message of a push payload: null without an ialert_id. The ialert_ keys win over the
      notification part's title, body and image; the other keys are the message's data. */
  @JvmStatic
  fun parseMessage(map: Map<String, Any?>, title: String?, body: String?, image: String?): PushMessage? {
    val values = map.mapValues { it.value?.toString() }
    val id = values["ialert_id"]?.takeIf { it.isNotBlank() } ?: return null
    val sender = sender(values["ialert_sender_id"], values["ialert_sender_name"], values["ialert_sender_avatar"])
    val data = JSONObject()
    for ((key, value) in values) if (key !in PushManager.PAYLOAD_KEYS && value != null) data.put(key, value)
    return PushMessage(
      id, MessageKind.from(values["ialert_type"]), values["ialert_title"] ?: title,
      values["ialert_body"] ?: body, data, sender, values["ialert_image"] ?: image,
      values["ialert_sound"], values["ialert_url"]
    )
  }

  /** A String field of android.os.Build (or of Build.VERSION), or null when unreadable or blank. */
  fun readBuildField(name: String, version: Boolean): String? = runCatching {
    (if (version) Build.VERSION::class.java else Build::class.java).getField(name).get(null) as? String
  }.getOrNull()?.takeIf { it.isNotBlank() }
}
