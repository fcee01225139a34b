// Stand-in for the push service's server (not to be had here): an in-memory server on a loopback
// port chosen at start. It keeps apps with their public keys and configs, devices with their
// tokens, each device's inbox (delivered, read, clicked), the opens, and the realtime sockets,
// whose ack frames it applies. send() puts a message into a device's inbox, as a push send would.
package pushserver

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class PushServer : Dispatcher() {
  class App(val packageName: String, val config: JSONObject)
  class Message(val id: String, val fields: JSONObject) {
    var deliveredAt: String? = null
    var read = false
    var clicked = false
  }
  class Device(val id: String, var token: String, val registration: JSONObject) {
    val inbox = mutableListOf<Message>()
  }

  private val server = MockWebServer()
  private val apps = mutableMapOf<String, App>()
  val devices = mutableMapOf<String, Device>()
  val opens = CopyOnWriteArrayList<String>()
  val sockets = CopyOnWriteArrayList<WebSocket>()
  private var counter = 0

  fun start(): PushServer = apply { server.dispatcher = this; server.start() }
  fun stop() = server.shutdown()
  val url: String get() = server.url("/v1").toString()
  val realtimeUrl: String get() = server.url("/v1/realtime").toString().replaceFirst("http", "ws")

  @Synchronized fun addApp(publicKey: String, packageName: String, config: JSONObject) {
    apps[publicKey] = App(packageName, config)
  }

  /** Puts a message with these fields (title, body, data, …) into the device's inbox. */
  @Synchronized fun send(deviceId: String, fields: JSONObject): String {
    val id = "msg_" + ++counter
    devices.getValue(deviceId).inbox.add(Message(id, fields))
    return id
  }

  @Synchronized fun revoke(deviceId: String) {
    devices.getValue(deviceId).token = "revoked"
  }

  @Synchronized fun message(id: String): Message? = devices.values.flatMap { it.inbox }.find { it.id == id }

  @Synchronized override fun dispatch(request: RecordedRequest): MockResponse {
    val path = request.requestUrl!!.encodedPath.removePrefix("/v1")
    val app = apps[request.getHeader("X-IAlert-Key")]
    val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
    val device = devices.values.find { it.token == token }
    val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
    return when {
      path == "/realtime" -> if (device == null) error(401, "device_token_invalid") else
        MockResponse().withWebSocketUpgrade(Socket(device))
      app == null -> error(401, "invalid_public_key")
      path == "/devices" -> {
        val created = Device("dev_" + ++counter, "dt_" + UUID.randomUUID(), body)
        devices[created.id] = created
        ok(JSONObject().put("device_id", created.id).put("device_token", created.token))
      }
      path == "/opens" -> ok(JSONObject().also { opens.add(body.getString("message_id")) })
      path == "/config" -> if (request.requestUrl!!.queryParameter("package") == app.packageName) ok(app.config)
        else error(404, "app_not_found")
      device == null -> error(401, "device_token_invalid")
      path == "/inbox" -> ok(JSONObject().put("messages", JSONArray(device.inbox.reversed().map {
        JSONObject(it.fields.toString()).put("id", it.id).put("delivered_at", it.deliveredAt ?: "").put("read", it.read)
      })))
      path == "/acks" -> ok(JSONObject().also { ack(device, body) })
      else -> error(404, "not_found")
    }
  }

  private fun ack(device: Device, frame: JSONObject) {
    val ids = frame.getJSONArray("ids")
    for (i in 0 until ids.length()) device.inbox.find { it.id == ids.getString(i) }?.let {
      if (it.deliveredAt == null) it.deliveredAt = System.currentTimeMillis().toString()
      if (frame.getString("status") == "clicked") { it.clicked = true; it.read = true }
    }
  }

  private inner class Socket(private val device: Device) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { sockets.add(webSocket) }
    override fun onMessage(webSocket: WebSocket, text: String) {
      val frame = JSONObject(text)
      if (frame.optString("type") == "ack") synchronized(this@PushServer) { ack(device, frame) }
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) { sockets.remove(webSocket) }
  }

  private fun ok(json: JSONObject) = MockResponse().setBody(json.toString())
  private fun error(status: Int, code: String) =
    MockResponse().setResponseCode(status).setBody(JSONObject().put("code", code).put("message", code).toString())
}
