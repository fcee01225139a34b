package unnamed

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** The realtime channel: one WebSocket to url, authorised with the device token. Once open it
    sends the queued acks and calls onReady; when it drops it reconnects after the backoff, on
    the scheduler, until stopped. The fields are guarded by lock. */
class RealtimeConnection(
  private val url: String,
  private val deviceToken: String,
  private val backoff: BackoffPolicy,
  private val scheduler: ScheduledExecutorService,
  private val onReady: () -> Unit,
) {
  class Session(val webSocket: WebSocket)

  val lock = Any()
  var stopped = true
  var connected = false
  var session: Session? = null
  val pending = mutableListOf<Pair<List<String>, AckStatus>>()
  private var attempt = 0
  private var retry: ScheduledFuture<*>? = null

  fun connect() {
    val request = Request.Builder().url(url).header("Authorization", "Bearer $deviceToken").build()
    synchronized(lock) {
      if (stopped || session != null) return
      session = Session(client.newWebSocket(request, Listener()))
    }
  }

  fun send(text: String): Boolean = synchronized(lock) { session?.webSocket?.send(text) ?: false }

  fun cancelTimers() {
    synchronized(lock) {
      retry?.cancel(false)
      retry = null
    }
  }

  private inner class Listener : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      synchronized(lock) {
        if (session?.webSocket !== webSocket) return
        connected = true
        attempt = 0
        val queued = pending.toList()
        pending.clear()
        for ((batch, status) in queued) if (!send(ackFrame(batch, status))) pending.add(batch to status)
      }
      onReady()
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(1000, null)
      dropped(webSocket)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
  }

  private fun dropped(webSocket: WebSocket) {
    synchronized(lock) {
      if (session?.webSocket !== webSocket) return
      session = null
      connected = false
      if (!stopped) retry = scheduler.schedule({ connect() }, backoff.delayMillis(attempt++), TimeUnit.MILLISECONDS)
    }
  }

  companion object {
    private val client = OkHttpClient()

    fun ackFrame(ids: List<String>, status: AckStatus): String =
      JSONObject().put("type", "ack").put("ids", JSONArray(ids)).put("status", status.value).toString()
  }
}
