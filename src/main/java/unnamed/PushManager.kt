/*
 * Acts as the app-side client for a push service. It checks that the configured key carries the
 * public-key prefix, restores the device registration and the seen-message ids from prefixed
 * preference keys, and keeps a single realtime connection under the shared lock. Inbox messages
 * fetched through the API pass through markSeen, which drops duplicates and hands new ones to the
 * receivers. Delivery and click acknowledgments go over the live connection, or otherwise through
 * the REST API wrapped by invokeWithRetry, which clears the registration when the device token is
 * rejected. Every public call except register and getInstallationId needs a stored or fresh
 * registration first and otherwise throws not_registered.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** Push SDK client. Owns registration, the realtime connection, dedup, local notify, and
    delivery/click acknowledgment. */
class PushManager(private val config: PushConfig) {

  val api = ApiClient(
    config.apiBaseUrl, config.publicKey,
    config.apiOptions
  )

  /** Namespace prefix for persisted keys: `ialert:<scope of the public key>:`. */
  private val keyPrefix = "ialert:${StorageScope.forKey(config.publicKey)}:"

  /**
   * Guards registration, connection, seenIds and fetching, along with the storage writes made
   * while they change.
   */
  @JvmField val lock = Any()
  private val receivers = CopyOnWriteArraySet<NotificationReceiver>()
  private val handlers = CopyOnWriteArraySet<Any>()
  val connectionListeners = CopyOnWriteArraySet<ConnectivityListener>()
  @JvmField var registration: RegistrationInfo? = null
  private var connection: RealtimeConnection? = null
  /**
   * Holds ids oldest first. markSeen caps the list at 500 and persists it as a JSON array under
   * the "seen" suffix.
   */
  private var seenIds = arrayListOf<String>()
  /**
   * Set while a pollMessages call is running, so that overlapping polls return early instead of
   * fetching twice.
   */
  private var fetching = false

  init {
    // A secret key must never live in a mobile binary.
    if (!config.publicKey.startsWith("ia_pk_")) {
      throw PushException(
        0, 0,
        "invalid_public_key",
        "Use the app's public key (ia_pk_…); secret keys must never ship in apps."
      )
    }
    registration = getStoredString("registration")?.let { parseRegistration(it) }
    seenIds = getStoredString("seen")?.let { parseSeen(it) } ?: arrayListOf()
  }

  /**
   * Returns null when the stored text is not valid JSON, which leaves the client unregistered
   * until register runs.
   */
  private fun parseRegistration(raw: String): RegistrationInfo? {
    val json = try {
      org.json.JSONObject(raw)
    } catch (t: Throwable) {
      null
    } ?: return null
    return RegistrationInfo(json.getString("device_id"), json.getString("device_token"))
  }

  /**
   * Returns an empty list when the stored text is not a valid JSON array, so the dedup history
   * starts over.
   */
  private fun parseSeen(raw: String): ArrayList<String> {
    val array = try {
      org.json.JSONArray(raw)
    } catch (t: Throwable) {
      null
    } ?: return arrayListOf()
    return ArrayList<String>(array.length()).apply {
      for (i in 0 until array.length()) add(array.getString(i))
    }
  }

  // ---- Lifecycle ----------------------------------------------------------

  fun start() {
    // Throws before any connection object exists when the client has not been registered.
    val current = requireRegistration()
    val c = synchronized(lock) {
      // This returns from start itself, so a second start never creates a second connection.
      if (connection != null) return
      RealtimeConnection(
        config.realtimeUrl,
        current.deviceToken,
        config.realtimeOptions, config.realtimeExtras,
        { dispatchReady(this) }
      ).also { connection = it }
    }
    // Connects only when the connection's stopped flag is set. Clearing the flag under the
    // connection's lock lets just one caller go on to connect.
    synchronized(c.lock) {
      if (!c.stopped) return
      c.stopped = false
    }
    c.connect()
  }

  fun stop() {
    // Detaching the connection under the manager lock first means a concurrent start builds a
    // fresh connection rather than reusing this one.
    val c = synchronized(lock) {
      connection.also { connection = null }
    } ?: return
    val session = synchronized(c.lock) {
      c.stopped = true
      c.connected = false
      c.cancelTimers()
      c.session.also { c.session = null }
    }
    // Closes the socket outside both locks, using the WebSocket normal-closure code 1000.
    session?.webSocket?.close(1000, null)
    dispatchReady(this)
  }

  // Acknowledgments go over the realtime connection while it is up; batches it cannot
  // send are queued on it. Without a live connection they go through the REST API.
  suspend fun deliverOrQueue(
    lists: List<String>,
    status: AckStatus,
  ) {
    // An empty list returns before the registration check, so it never throws not_registered.
    if (lists.isEmpty()) return
    val current = requireRegistration()
    val c = synchronized(lock) { connection }
    if (c != null) {
      val connected = synchronized(c.lock) { c.connected }
      if (connected) {
        // connected is read again for each batch because it can drop while the loop runs. Any
        // batch that is not sent is kept in c.pending together with its status.
        synchronized(c.lock) {
          for (batch in splitIntoBatches(lists)) {
            if (c.connected && c.send(RealtimeConnection.ackFrame(batch, status))) continue
            c.pending.add(Pair(batch, status))
          }
        }
        return
      }
    }
    // The fallback sends the whole list in one REST call without batching, and a 404 here
    // deregisters the device.
    invokeWithRetry(true) { api.acknowledge(current, lists, status) }
  }

  // ---- Notifications ------------------------------------------------------

  // Shows undelivered inbox messages that are not on screen yet and returns how many
  // were shown.
  suspend fun syncActiveNotifications(presenter: NotificationHelper): Int {
    val current = requireRegistration()
    val items = invokeWithRetry(true) { api.fetchInbox(current) }
    // If the notification manager cannot be read, the set is empty and no message is skipped for
    // already being on screen.
    val activeTags = runCatching {
      presenter.notificationManager.activeNotifications.mapNotNull { it.tag }.toSet()
    }.getOrElse { emptySet() }
    var shown = 0
    for (item in items.asReversed()) {
      if (item.deliveredAt == null) {
        val message = PushUtils.toMessage(item)
        // markSeen runs first, so an undelivered item that is read, or already on screen, is still
        // recorded as seen and never shown later.
        if (markSeen(message, false) && !item.read && !activeTags.contains(message.id) &&
          (message.title != null || message.body != null)
        ) {
          presenter.showNotification(message)
          shown++
        }
      }
    }
    // Acknowledges every undelivered unread item, including those skipped above. Failures are
    // swallowed so that the count is still returned.
    try {
      deliverOrQueue(
        items.filter { it.deliveredAt == null && !it.read }.map { it.id },
        AckStatus.DELIVERED
      )
    } catch (_: Throwable) {
    }
    return shown
  }

  suspend fun pollMessages(): List<PushMessage> {
    synchronized(lock) {
      // A concurrent call gets an empty list right away instead of waiting for the running poll.
      if (fetching) return emptyList()
      fetching = true
    }
    try {
      val current = requireRegistration()
      val items = invokeWithRetry(true) { api.fetchInbox(current) }
      // Keeps only ids that markSeen has not recorded before, in the reverse of the API order.
      val fresh = items.asReversed()
        .map { PushUtils.toMessage(it) }
        .filter { markSeen(it, false) }
      try {
        deliverOrQueue(
          items.filter { it.deliveredAt == null && !it.read }.map { it.id },
          AckStatus.DELIVERED
        )
      } catch (_: Throwable) {
      }
      return fresh
    } finally {
      // Runs even when requireRegistration or the fetch throws, so a failure never leaves polling
      // blocked.
      synchronized(lock) { fetching = false }
    }
  }

  suspend fun handleClick(
    map: Map<String, Any?>,
  ) {
    // A payload that cannot be parsed is ignored without any acknowledgment.
    val message = PushUtils.parseMessage(
      map,
      null, null, null
    ) ?: return
    // Reports the open even when the id was seen already. The dedup result is ignored so that the
    // click is still acknowledged.
    markSeen(message, true)
    try {
      deliverOrQueue(listOf(message.id), AckStatus.CLICKED)
    } catch (_: Throwable) {
    }
  }

  // ---- Registration -------------------------------------------------------

  suspend fun register(pushToken: String?, options: RegistrationOptions): DeviceInfo {
    // When no push token is given, the installation id is sent in its place.
    val payload = JSONObject().put("platform", "android")
      .put("push_token", pushToken ?: getInstallationId())
      .put("installation_id", getInstallationId())
      .put("sdk_version", "0.7.0")
    payload.put("locale", Locale.getDefault().toLanguageTag())
    payload.put("timezone", TimeZone.getDefault().id)
    PushUtils.readBuildField("MODEL", false)?.let { payload.put("device_model", it) }
    PushUtils.readBuildField("RELEASE", true)?.let { payload.put("os_version", it) }
    val result = api.register(payload)
    val device = result.first
    val deviceToken = result.second
    // Sets the in-memory registration and its persisted JSON together under the lock.
    synchronized(lock) {
      registration = RegistrationInfo(device.id, deviceToken)
      putStoredString(
        "registration",
        JSONObject().put("device_id", device.id).put("device_token", deviceToken).toString()
      )
    }
    return device
  }

  fun getInstallationId(): String = synchronized(lock) {
    // If storage cannot be read or written, each call generates a fresh id.
    getStoredString("installation") ?: ("ia_android_" + UUID.randomUUID())
      .also { putStoredString("installation", it) }
  }

  // Runs an API call. An invalid device token (or, when asked, a 404) stops the
  // connection and clears the stored registration before the error is rethrown.
  suspend fun <T> invokeWithRetry(
    deregisterOnNotFound: Boolean,
    block: suspend () -> T,
  ): T {
    // Only a PushException is inspected here, and any other failure passes straight through.
    try {
      return block()
    } catch (e: PushException) {
      // && binds tighter than ||, so an invalid token always deregisters, while a 404 deregisters
      // only when the flag is set.
      if (e.code == "device_token_invalid" ||
        deregisterOnNotFound && e.status == 404
      ) {
        stop()
        synchronized(lock) {
          registration = null
          putStoredString("registration", null)
        }
      }
      throw e
    }
  }

  // ---- Storage ------------------------------------------------------------

  fun getStoredString(suffix: String): String? = try {
    // Keys are keyPrefix plus the suffix, and read errors come back as null.
    config.storage.preferences
      .getString("$keyPrefix$suffix", null)
  } catch (t: Throwable) {
    null
  }

  fun putStoredString(
    suffix: String,
    value: String?,
  ) {
    try {
      val editor = config.storage.preferences.edit()
      // A null value removes the key, and any write error is silently dropped.
      if (value == null) editor.remove("$keyPrefix$suffix") else editor
        .putString("$keyPrefix$suffix", value)
      editor.apply()
    } catch (_: Throwable) {
    }
  }

  fun requireRegistration(): RegistrationInfo = synchronized(lock) {
    registration
  } ?: throw PushException(
    0, 0,
    "not_registered",
    "Call register() first."
  )

  // Records the message id (keeping the newest 500) and hands the message to every
  // receiver. Returns false when the id was already seen. With opened set, the message is
  // reported as opened first, even when its id was already seen.
  fun markSeen(
    message: PushMessage,
    opened: Boolean,
  ): Boolean {
    if (opened) {
      // Fire-and-forget: the empty continuation ignores both the result and any failure of the
      // report.
      suspend { api.reportOpened(message.id) }
        .startCoroutine(Continuation(EmptyCoroutineContext) { })
    }
    synchronized(lock) {
      if (seenIds.contains(message.id)) return false
      seenIds.add(message.id)
      // For example, with 501 ids only the newest 500 are kept, so the oldest id can show up again
      // later.
      if (seenIds.size > 500) {
        seenIds = ArrayList(seenIds.takeLast(500))
      }
      putStoredString("seen", JSONArray(seenIds).toString())
    }
    // Runs outside the lock, iterating a snapshot of the copy-on-write set.
    for (receiver in receivers) {
      try {
        val presenter = receiver.presenter
        // Inbox-only messages are not shown as local notifications.
        if (message.kind != MessageKind.INBOX) {
          // Only exceptions thrown while getting the presenter or scheduling the task reach the
          // catch below, not those thrown inside showNotification.
          SdkExecutors.delivery.execute { presenter.showNotification(message) }
        }
      } catch (e: Exception) {
        Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), e)
      }
    }
    return true
  }

  companion object {
    /** Data keys carried by push payloads. */
    @JvmField
    val PAYLOAD_KEYS: Set<String> = setOf(
      "ialert_id", "ialert_url", "ialert_sound", "ialert_title",
      "ialert_body", "ialert_image", "ialert_sender_id", "ialert_sender_name", "ialert_sender_avatar"
    )

    init {
      Regex("^[A-Za-z0-9_.:-]{1,64}$")
    }

    @JvmStatic
    fun dispatchReady(manager: PushManager) {
      val iterator = manager.handlers.iterator()
      if (!iterator.hasNext()) return
      iterator.next()
      Errors.unsupported()
    }
  }
}
