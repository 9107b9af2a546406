// Replaces the unavailable courier backend for the tests and the start command (stubs/README-section.md):
// one HTTPS/WSS server on 127.0.0.1:443 for the app's hosts (stubs/hosts), the JVM's trust in it, the WebSocket, tiles and downloads.
package ru.ralvotor.courier.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.conscrypt.Conscrypt

object BackendServer {
    val HOSTS = listOf("operator.courier.example", "api.courier.example", "operator.service.example", "maps.example", "localhost", OSM)
    /** The OpenStreetMap tile host of osmdroid's MAPNIK source (the maps tab's online map): plain tiles from here too. */
    private const val OSM = "tile.openstreetmap.org"
    private const val PASS = "changeit"
    private var server: MockWebServer? = null
    private var pinger: ScheduledExecutorService? = null
    private val sessions = CopyOnWriteArrayList<Session>()

    /** CA and server certificate, once per JVM: kept in System properties for every sandbox class loader. */
    private val certs: Pair<HeldCertificate, HeldCertificate> by lazy {
        synchronized(System.getProperties()) {
            System.getProperty("stubbackend.ca.pem")?.let {
                return@lazy HeldCertificate.decode(it) to HeldCertificate.decode(System.getProperty("stubbackend.server.pem"))
            }
            val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Courier stub backend test CA").build()
            val server = HeldCertificate.Builder().commonName(HOSTS[0]).apply { HOSTS.forEach { addSubjectAlternativeName(it) } }
                .signedBy(ca).build()
            System.setProperty("stubbackend.ca.pem", ca.certificatePem() + ca.privateKeyPkcs8Pem())
            System.setProperty("stubbackend.server.pem", server.certificatePem() + server.privateKeyPkcs8Pem())
            ca to server
        }
    }

    /** The JVM's default trust (OkHttp, HttpsURLConnection) takes the CA: to run before the JVM's first TLS use. */
    fun installTrust(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty("stubbackend.trustInstalled") != null) return
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub-backend-ca", certs.first.certificate) }
        val f = File(System.getProperty("javax.net.ssl.trustStore") ?: "target/stub-backend-truststore.p12").absoluteFile
        f.parentFile.mkdirs()
        f.outputStream().use { ks.store(it, PASS.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", f.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("stubbackend.trustInstalled", "yes")
    }

    @Synchronized fun start() {
        if (server != null) return
        installTrust()
        val (ca, cert) = certs
        val ks = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("server", cert.keyPair.private, PASS.toCharArray(), arrayOf(cert.certificate, ca.certificate))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }
        // Conscrypt: a JDK server context made before Robolectric installs Conscrypt breaks TLS for the JVM.
        val tls = SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply { init(kmf.keyManagers, null, null) }
        server = MockWebServer().apply {
            protocolNegotiationEnabled = false // HTTP/1.1: every request has a Host header to route on
            useHttps(tls.socketFactory, false)
            dispatcher = Router
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        val every = (Backend.settings.i("ws_ping_sec") ?: 25).toLong()
        pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-backend-ping").apply { isDaemon = true } }.apply {
            scheduleAtFixedRate({ sessions.filter { it.courierId != null }.forEach { it.ws.send("""{"event":"ping"}""") } }, every, every, TimeUnit.SECONDS)
        }
    }

    @Synchronized fun stop() {
        pinger?.shutdownNow(); pinger = null
        sessions.forEach { it.ws.close(1001, null) }
        sessions.clear()
        server?.shutdown(); server = null
    }

    /** To every authenticated socket of the courier. */
    fun send(courierId: Int, message: JsonObject) {
        val text = message.toString()
        sessions.filter { it.courierId == courierId }.forEach { it.ws.send(text) }
    }

    fun closeSessions(courierId: Int) = sessions.filter { it.courierId == courierId }.forEach { it.ws.close(4403, "account deactivated") }

    /** The courier socket: {"token": …} first, then pongs and locations. */
    private class Session : WebSocketListener() {
        lateinit var ws: WebSocket
        @Volatile var courierId: Int? = null

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket; sessions += this }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            val id = courierId
            if (id == null) {
                val who = synchronized(Backend) { runCatching { BackendApi.caller("Bearer " + msg.s("token")).i("id") }.getOrNull() }
                if (who == null) { webSocket.close(4401, "unauthorized"); return }
                courierId = who
                webSocket.send("""{"event":"authenticated"}""")
            } else if (msg.s("event") == "location") synchronized(Backend) {
                val c = Backend.couriers[id] ?: return
                listOf("lat", "lon", "speed", "bearing").forEach { k -> msg[k]?.let { c["current_$k"] = it } }
            }
        }

        // Answer the client's close, else MockWebServer.shutdown() waits and throws.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null); sessions -= this }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sessions -= this }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sessions -= this }
    }

    /** Routes on Host and path: the REST API, the WebSocket, tiles and map downloads. */
    private object Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val host = request.getHeader("Host")?.substringBefore(':')
            val url = "https://$host${request.path}".toHttpUrl()
            val path = url.encodedPath
            return try {
                when {
                    host == "operator.service.example" && path == "/ws/courier" -> MockResponse().withWebSocketUpgrade(Session())
                    host == "operator.courier.example" && path.startsWith("/api/v1/") ->
                        reply(200, BackendApi.handle(request.method!!, url, request.getHeader("Authorization"), request.body.readUtf8()))
                    host == "maps.example" && path.startsWith("/api/v1/maps/tile/") -> tile(url.pathSegments.drop(4))
                    // Every in-range z/x/y request to the OpenStreetMap host gets the same
                    // one-colour PNG from the default city colour, whereas the real
                    // tile.openstreetmap.org serves rendered map imagery that differs from tile to
                    // tile.
                    host == OSM -> tile(listOf(OSM) + url.pathSegments, obj())
                    host == "api.courier.example" && path.startsWith("/api/v1/maps/download/") -> download(request, url.pathSegments.last())
                    else -> throw HttpError(404, "Не найдено")
                }
            } catch (e: HttpError) {
                reply(e.code, if (e.field == null || e.code != 422) obj("detail" to e.detail)
                    else obj("detail" to listOf(obj("loc" to listOf("body", e.field), "msg" to e.detail, "type" to "value_error"))))
            } catch (e: Exception) {
                e.printStackTrace()
                reply(500, obj("detail" to "Внутренняя ошибка сервера"))
            }
        }

        private fun reply(code: Int, body: JsonElement) = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

        /** {city}/{z}/{x}/{y}.png: a one-colour PNG for a known city (or [city] given) and a tile that exists at that zoom. */
        private fun tile(p: List<String>, city: JsonObject? = if (p.size == 4) MapFiles.city(p[0]) else null): MockResponse {
            val z = p.getOrNull(1)?.toIntOrNull(); val x = p.getOrNull(2)?.toIntOrNull(); val y = p.getOrNull(3)?.removeSuffix(".png")?.toIntOrNull()
            if (city == null || z == null || x == null || y == null || z !in 0..19 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z))
                throw HttpError(404, "Тайл не найден")
            return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(MapFiles.png(city)))
        }

        /** The city's .mbtiles for an authorised courier; "Range: bytes=N-" gives 206 from N, 416 past the end. */
        private fun download(request: RecordedRequest, nameEn: String): MockResponse {
            synchronized(Backend) { BackendApi.caller(request.getHeader("Authorization")) }
            val city = MapFiles.city(nameEn) ?: throw HttpError(404, "Карта города не найдена")
            val bytes = MapFiles.mbtiles(city)
            val from = request.getHeader("Range")?.let {
                Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toLongOrNull() ?: throw HttpError(400, "Некорректный диапазон")
            }
            if (from != null && from >= bytes.size) return reply(416, obj("detail" to "Запрошенный диапазон за пределами файла"))
                .setHeader("Content-Range", "bytes */${bytes.size}")
            val part = bytes.copyOfRange(from?.toInt() ?: 0, bytes.size)
            val perSecond = Backend.settings.i("download_bytes_per_sec") ?: 0
            return MockResponse().setResponseCode(if (from != null) 206 else 200)
                .setHeader("Content-Type", "application/vnd.sqlite3").setHeader("Accept-Ranges", "bytes")
                .setHeader("Content-Disposition", "attachment; filename=\"${city.s("filename")}\"")
                .apply { if (from != null) setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}") }
                .setBody(Buffer().write(part))
                .apply { if (perSecond > 0) throttleBody(perSecond / 10L, 100, TimeUnit.MILLISECONDS) }
        }
    }
}
