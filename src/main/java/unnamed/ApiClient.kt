package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** The push server's REST API: JSON over HTTP, sent with the app's public key and, for a
    device's own calls, its device token. A non-2xx answer raises PushException. */
class ApiClient(baseUrl: String, private val publicKey: String, transport: TransportFactory) {
  private val base = baseUrl.trimEnd('/')
  private val client = transport.create()

  suspend fun register(payload: JSONObject): Pair<DeviceInfo, String> {
    val json = call("POST", "/devices", null, payload)
    return DeviceInfo(json.getString("device_id")) to json.getString("device_token")
  }

  /** The device's inbox, newest first. */
  suspend fun fetchInbox(registration: RegistrationInfo): List<InboxItem> {
    val messages = call("GET", "/inbox", registration, null).getJSONArray("messages")
    return (0 until messages.length()).map { i ->
      val m = messages.getJSONObject(i)
      InboxItem(m.getString("id"), m.optString("delivered_at").takeIf { it.isNotEmpty() }, m.optBoolean("read"), m)
    }
  }

  suspend fun acknowledge(registration: RegistrationInfo, ids: List<String>, status: AckStatus) {
    call("POST", "/acks", registration, JSONObject().put("ids", JSONArray(ids)).put("status", status.value))
  }

  suspend fun reportOpened(messageId: String) {
    call("POST", "/opens", null, JSONObject().put("message_id", messageId))
  }

  suspend fun fetchConfig(packageName: String): AppConfig {
    val json = call("GET", "/config?package=$packageName", null, null)
    val firebase = json.optJSONObject("firebase")?.let {
      AppConfig.Firebase(it.getString("project_id"), it.getString("application_id"), it.getString("api_key"), it.getString("sender_id"))
    }
    return AppConfig(json.getString("type"), firebase)
  }

  private suspend fun call(method: String, path: String, registration: RegistrationInfo?, body: JSONObject?): JSONObject =
    withContext(Dispatchers.IO) {
      val request = Request.Builder().url("$base$path".toHttpUrl())
        .header("X-IAlert-Key", publicKey)
        .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
      registration?.let { request.header("Authorization", "Bearer " + it.deviceToken) }
      client.newCall(request.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (!response.isSuccessful) {
          throw PushException(
            response.code, response.header("Retry-After")?.toIntOrNull() ?: 0,
            json.optString("code", "http_" + response.code), json.optString("message", response.message)
          )
        }
        json
      }
    }
}
