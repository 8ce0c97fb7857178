// Stand-in of the app's backend for the tests and the start: a loopback HTTP server with the status,
// message list and send endpoints, one access token and messages in memory. Its assistant gateway
// is a setting (up, down, unconfigured); the assistant is not rebuilt: `Assistant` is a plain
// stand-in that answers from the message it got.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit

import org.json.JSONArray
import org.json.JSONObject

object Assistant {
    fun answer(body: String) = "You said: ${body.trim()}"
}

class MollyBackend(private val token: String, private val gateway: String = "up") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val stored = ArrayList<JSONObject>()
    private var lastTime = Instant.EPOCH
    private val problem = when (gateway) {
        "up" -> null
        "unconfigured" -> "No assistant gateway is configured."
        else -> "The assistant gateway is not reachable."
    }

    val baseUrl = "http://${server.address.hostString}:${server.address.port}"

    // The stored messages, oldest first.
    val messages get() = synchronized(this) { stored.toList() }

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    @Synchronized
    fun store(role: String, body: String) {
        // In whole seconds, so that every created_at has one form, each later than the last.
        lastTime = maxOf(Instant.now().truncatedTo(ChronoUnit.SECONDS), lastTime.plusSeconds(1))
        stored.add(JSONObject().put("role", role).put("body", body).put("created_at", "$lastTime"))
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) = synchronized(this) {
        val uri = exchange.requestURI
        val route = "${exchange.requestMethod} ${uri.path}"
        val (status, json) = when {
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" ->
                401 to detail("Invalid or missing access token.")
            route == "GET /molly/status/" -> 200 to JSONObject()
                .put("configured", gateway != "unconfigured")
                .put("reachable", problem == null)
                .put("message", problem.orEmpty())
            route == "GET /molly/messages/" -> {
                val pageSize = Regex("page_size=(\\d+)").find(uri.query.orEmpty())?.groupValues?.get(1)
                200 to recent("results", pageSize?.toInt() ?: 20)
            }
            route == "POST /molly/messages/" ->
                send(JSONObject(exchange.requestBody.reader().readText()).optString("body"))
            else -> 404 to detail("Not found.")
        }
        val bytes = json.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun send(body: String) = when {
        body.isBlank() -> 400 to detail("Message body may not be blank.")
        problem != null -> 503 to detail(problem)
        else -> {
            store("user", body)
            store("assistant", Assistant.answer(body))
            201 to recent("messages", 20)
        }
    }

    // The newest messages first, at most `limit` of them, under `key`.
    private fun recent(key: String, limit: Int) = JSONObject().put(key, JSONArray(stored.takeLast(limit).reversed()))

    private fun detail(text: String) = JSONObject().put("detail", text)
}
