/*
 * Fetches chat status and recent messages from a backend over HTTP and stores a display-ready
 * summary in the "HomeWidgetPreferences" shared preferences for a home-screen widget. Both
 * refreshWidget and sendReply start from credentials that loadCredentials reads out of those same
 * preferences. Requests go through buildUrl and readResponseBody, and successful message lists
 * pass through sortMessagesByTime into setWidgetState. After a send, messages returned by the POST
 * are used directly; otherwise a full refresh runs. Every network call here blocks, so callers
 * must run these methods off the Android main thread.
 */
package app.widget

import android.content.Context
import android.util.Log

import androidx.core.content.edit

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "MollyWidgetApi"
/**
 * Nothing in this object writes these keys; loadCredentials only reads them, so they must already
 * be in the widget preferences before any request can succeed.
 */
private const val API_BASE_KEY = "molly_api_base"
private const val TOKEN_KEY = "molly_access_token"
private const val CAN_CHAT_KEY = "molly_can_chat"

/**
 * Built only by loadCredentials, so baseUrl has no trailing slash and token is trimmed and
 * non-empty.
 */
internal data class Credentials(
    val baseUrl: String,
    val token: String,
    val canChat: Boolean,
)

internal object WidgetApi {
    /**
     * Runs two GETs in sequence. Any failure throws before setWidgetState, so the widget keeps
     * whatever it last stored.
     */
    fun refreshWidget(context: Context) {
        val credentials = loadCredentials(context)
            ?: throw IllegalStateException("Open NGL Admin once while signed in, then try again.")

        val statusJson = requestJson(credentials, "/molly/status/")
        val messagesJson = requestJson(
            credentials,
            "/molly/messages/?page_size=20&ordering=-created_at&sync=1",
        )
        // The defaults differ: a status body with neither key counts as configured but not
        // reachable, which later shows "Offline".
        val configured = statusJson.optBoolean("configured", true)
        val reachable = statusJson.optBoolean("reachable", false)
        // Accepts either a paginated "results" array or a plain "messages" array. If neither is
        // present, history is empty and the preview falls back to the status message.
        val rawMessages = messagesJson.optJSONArray("results")
            ?: messagesJson.optJSONArray("messages")
            ?: JSONArray()

        setWidgetState(
            context = context,
            messages = sortMessagesByTime(rawMessages),
            reachable = reachable,
            configured = configured,
            statusMessage = statusJson.optString("message", ""),
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun sendReply(context: Context, body: String) {
        val credentials = loadCredentials(context)
            ?: throw IllegalStateException("Open NGL Admin once while signed in, then try again.")
        // canChat is true only when the stored string is exactly "true".
        if (!credentials.canChat) {
            throw IllegalStateException("Need molly.chat permission to reply from the widget.")
        }

        val url = URL(buildUrl(credentials.baseUrl, "/molly/messages/"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            // Three minutes, six times the GET read timeout, so a slow response to the POST is not
            // cut off as early.
            readTimeout = 180_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer ${credentials.token}")
            setRequestProperty("X-Client-App", "android")
        }

        val payload = JSONObject()
            .put("body", body)
            .put("source", "mobile")
            .toString()

        try {
            // The writer is closed before responseCode is read, so the whole payload is flushed
            // before the response is awaited.
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(payload)
            }
            val status = conn.responseCode
            val responseText = readResponseBody(conn, status)
            if (status !in 200..299) {
                // A body that is not JSON, or has a blank "detail", yields null, and the generic
                // "Send failed (status)" text is used.
                val detail = try {
                    JSONObject(responseText).optString("detail").takeIf { it.isNotBlank() }
                } catch (e: Exception) {
                    null
                }
                throw IllegalStateException(detail ?: "Send failed ($status)")
            }

            handleSendResponse(context, responseText)
        } finally {
            conn.disconnect()
        }
    }

    @Throws(JSONException::class)
    private fun handleSendResponse(context: Context, responseText: String) {
        // A blank 2xx body is parsed as an empty object instead of throwing, which leads to the
        // refresh path below.
        val json = JSONObject(responseText.ifBlank { "{}" })
        val rawMessages = json.optJSONArray("messages")
        if (rawMessages != null && rawMessages.length() > 0) {
            // A successful send implies the backend is up, so status is forced to configured and
            // reachable without an extra request.
            setWidgetState(
                context = context,
                messages = sortMessagesByTime(rawMessages),
                reachable = true,
                configured = true,
                statusMessage = "",
            )
            return
        }

        // The reply has already been accepted, so a refresh failure is logged and not rethrown.
        // Only the status line changes to "Sent", and the old preview and history stay.
        try {
            refreshWidget(context)
        } catch (e: Exception) {
            Log.w(TAG, "Post-send refresh failed", e)
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            prefs.edit(commit = true) {
                putString("molly_status", "Sent")
            }
        }
    }

    private fun setWidgetState(
        context: Context,
        messages: JSONArray,
        reachable: Boolean,
        configured: Boolean,
        statusMessage: String,
    ) {
        val history = JSONArray()
        for (i in 0 until messages.length()) {
            // Non-object entries and entries with a blank body are dropped. Any role other than
            // "user" or "assistant" is labelled "System".
            val item = messages.optJSONObject(i) ?: continue
            val role = item.optString("role", "assistant")
            val who = when (role) {
                "user" -> "You"
                "assistant" -> "Molly"
                else -> "System"
            }
            val body = item.optString("body", "").trim()
            if (body.isEmpty()) {
                continue
            }
            // Long bodies are cut so the stored history stays bounded. A 3000-character body
            // becomes its first 2497 characters plus "…", 2498 in all.
            val text = if (body.length > 2500) body.substring(0, 2497) + "…" else body
            history.put(
                JSONObject()
                    .put("role", role)
                    .put("who", who)
                    .put("body", text)
            )
        }

        // "Not configured" takes precedence, even when the backend reports reachable.
        val statusLine = when {
            !configured -> "Not configured"
            reachable -> "Connected"
            else -> "Offline"
        }
        val preview = when {
            // Takes the last history entry, which is the newest because messages arrive sorted
            // oldest first. Whitespace runs collapse to single spaces, and a snippet over 180
            // characters becomes 177 characters plus "…".
            history.length() > 0 -> {
                val last = history.getJSONObject(history.length() - 1)
                val snippet = last.optString("body", "")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                val who = last.optString("who", "Molly")
                val short = if (snippet.length > 180) snippet.substring(0, 177) + "…" else snippet
                "$who: $short"
            }
            statusMessage.isNotBlank() -> statusMessage
            !reachable -> "Molly is offline. Open chat when the gateway is up."
            else -> "Tap Reply to write Molly a message."
        }

        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // commit writes synchronously, so code that reads these preferences right after this
        // returns sees the new values.
        prefs.edit(commit = true) {
            putString("molly_title", "Molly")
            putString("molly_status", statusLine)
            putString("molly_preview", preview)
            putString("molly_history", history.toString())
        }
    }

    private fun loadCredentials(context: Context): Credentials? {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // A missing or blank URL or token makes this return null, and both public callers turn
        // that into an IllegalStateException.
        val baseUrl = prefs.getString(API_BASE_KEY, null)?.trim().orEmpty()
        val token = prefs.getString(TOKEN_KEY, null)?.trim().orEmpty()
        if (baseUrl.isEmpty() || token.isEmpty()) {
            return null
        }
        return Credentials(
            baseUrl = baseUrl.trimEnd('/'),
            token = token,
            canChat = prefs.getString(CAN_CHAT_KEY, "false") == "true",
        )
    }

    private fun requestJson(credentials: Credentials, path: String): JSONObject {
        val url = URL(buildUrl(credentials.baseUrl, path))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer ${credentials.token}")
            setRequestProperty("X-Client-App", "android")
        }
        try {
            val status = conn.responseCode
            val text = readResponseBody(conn, status)
            // Error handling matches sendReply: a server "detail" message is preferred over the
            // status code.
            if (status !in 200..299) {
                val detail = try {
                    JSONObject(text).optString("detail").takeIf { it.isNotBlank() }
                } catch (e: Exception) {
                    null
                }
                throw IllegalStateException(detail ?: "Request failed ($status)")
            }
            // A blank success body becomes an empty object, so every opt* lookup falls back to its
            // default.
            return JSONObject(text.ifBlank { "{}" })
        } finally {
            conn.disconnect()
        }
    }

    private fun buildUrl(base: String, path: String): String {
        // Trimming again lets the method accept any base. The path must begin with "/" for the
        // joined URL to be valid.
        return base.trimEnd('/') + path
    }

    @Throws(IOException::class)
    private fun readResponseBody(conn: HttpURLConnection, status: Int): String {
        // Error responses carry their body on the error stream when there is one.
        val stream = when {
            // For error statuses HttpURLConnection may have no error stream. The input stream is
            // then tried, and it can throw IOException.
            status in 200..299 -> conn.inputStream
            else -> conn.errorStream ?: conn.inputStream
        }
        // With no stream at all, the result is an empty string.
        return stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    // Puts the messages in ascending created_at order.
    private fun sortMessagesByTime(messages: JSONArray): JSONArray {
        val items = ArrayList<JSONObject>(messages.length())
        for (i in 0 until messages.length()) {
            messages.optJSONObject(i)?.let { items.add(it) }
        }
        // Zero or one entries need no ordering, but non-object entries are still filtered out.
        if (items.size < 2) {
            return JSONArray().apply { items.forEach { put(it) } }
        }
        val first = items.first().optString("created_at")
        val last = items.last().optString("created_at")
        // Only the two ends are compared, as strings. If the first created_at sorts after the
        // last, the list is taken as newest-first and reversed as a whole. If either end lacks
        // created_at, the order is left as received.
        if (first.isNotEmpty() && last.isNotEmpty() && first > last) {
            items.reverse()
        }
        return JSONArray().apply { items.forEach { put(it) } }
    }
}
