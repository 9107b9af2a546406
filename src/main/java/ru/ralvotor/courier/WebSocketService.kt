/*
 * Keeps one OkHttp WebSocket to a fixed courier endpoint and hands its JSON events to callbacks on
 * the main thread. connect() stores the token and opens; the token is sent as soon as the socket
 * opens. Ping and authenticated events are handled internally, and everything else goes to
 * onMessage. When the live socket fails or closes, the service waits 5 seconds and reopens, until
 * disconnect() sets disposed.
 */
package ru.ralvotor.courier

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WebSocketService {
    private var webSocket: WebSocket? = null
    private var token: String? = null
    private var disposed = false
    private val handler = Handler(Looper.getMainLooper())
    var onMessage: ((JsonObject) -> Unit)? = null
    var onConnect: (() -> Unit)? = null
    var onDisconnect: (() -> Unit)? = null

    fun connect(token: String) {
        this.token = token
        // Clearing disposed lets a service stopped by disconnect() be started again.
        disposed = false
        open()
    }

    private fun open() {
        if (disposed) return
        val token = this.token ?: return
        // The old socket is cancelled and replaced, so its late callbacks fail the identity check
        // in onFailure and onClosed.
        webSocket?.cancel()

        val request = Request.Builder().url("wss://operator.service.example/ws/courier").build()
        webSocket = ApiService.client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // Authenticate right after the socket opens
                ws.send(buildJsonObject { put("token", JsonPrimitive(token)) }.toString())
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // Frames that are not valid JSON objects are dropped silently.
                val msg = runCatching { ApiService.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                val event = msg["event"]?.jsonPrimitive?.content
                // Ping and authenticated are not forwarded; onConnect fires on authenticated, not
                // when the socket opens.
                if (event == "ping") { ws.send("""{"event":"pong"}"""); return }
                if (event == "authenticated") { handler.post { onConnect?.invoke() }; return }
                // Listener methods run off the main thread; posting moves every callback onto the
                // main looper.
                handler.post { onMessage?.invoke(msg) }
            }

            // A socket that open() or disconnect() has already replaced is ignored: only the live
            // one reports a disconnect and schedules a reconnect.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                handler.post { if (ws === webSocket) { onDisconnect?.invoke(); scheduleReconnect() } }
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                handler.post { if (ws === webSocket) { onDisconnect?.invoke(); scheduleReconnect() } }
            }
        })
    }

    private fun scheduleReconnect() {
        if (disposed) return
        // Removing pending reconnects first leaves at most one queued, so a failure and a close
        // together schedule a single open().
        handler.removeCallbacksAndMessages(RECONNECT_TOKEN)
        handler.postAtTime({ open() }, RECONNECT_TOKEN, SystemClock.uptimeMillis() + 5000)
    }

    fun reconnectNow() { if (token != null && !disposed) open() }
    /**
     * The new token is used only on the next open().
     */
    fun updateToken(token: String) { this.token = token }
    /**
     * With no socket the payload is dropped, and the result of WebSocket.send is ignored.
     */
    fun send(payload: JsonObject) { webSocket?.send(ApiService.json.encodeToString(JsonObject.serializer(), payload)) }

    fun sendLocation(lat: Double, lon: Double, speed: Double?, bearing: Double?) {
        val payload = buildJsonObject {
            put("event", JsonPrimitive("location"))
            put("lat", JsonPrimitive(lat))
            put("lon", JsonPrimitive(lon))
            // A null speed or bearing is left out of the payload rather than sent as null.
            speed?.let { put("speed", JsonPrimitive(it)) }
            bearing?.let { put("bearing", JsonPrimitive(it)) }
        }
        send(payload)
    }

    fun disconnect() {
        disposed = true
        handler.removeCallbacksAndMessages(RECONNECT_TOKEN)
        webSocket?.close(1000, "bye")
        // With webSocket null, the closing socket's onClosed fails the identity check, so no
        // onDisconnect or reconnect follows.
        webSocket = null
    }

    private companion object {
        // Marks pending reconnect callbacks so they can be cancelled together
        val RECONNECT_TOKEN = Any()
    }
}
