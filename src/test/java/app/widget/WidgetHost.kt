/*
 * Helpers that play the home screen and the signed-in host app under Robolectric. They store
 * sign-in keys, place widgets, tap Reply and Send, and read back what the widget and the
 * preferences hold. WidgetHost.run chains them against a MollyBackend with settings from system
 * properties, and the tests call them directly.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.core.content.edit

import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import stubs.MollyBackend

// The start, not a test: plays the home screen and the signed-in app (settings in README.md). The
// tests take its steps.
@RunWith(RobolectricTestRunner::class)
class WidgetHost {
    @Test
    fun run() {
        MollyBackend("demo-token", System.getProperty("gateway", "up")).use { backend ->
            signIn(backend.baseUrl, System.getProperty("token", "demo-token"), System.getProperty("canChat") != "false")
            val id = placeWidget()
            println("widget: " + widgetShows(id).joinToString(" | "))

            // Split on |, with empty pieces dropped, so an unset property sends nothing and a|b
            // sends two replies.
            for (text in System.getProperty("replies", "").split('|').filter { it.isNotEmpty() }) {
                val shown = when {
                    // A finishing screen means the send went through; otherwise ReplyActivity
                    // stayed open and its latest toast holds the error.
                    reply(id, text).isFinishing -> "widget: " + widgetShows(id).joinToString(" | ")
                    else -> "screen showed: " + ShadowToast.getTextOfLatestToast()
                }
                println("reply \"$text\" -> $shown")
            }
        }
    }
}

val context get() = RuntimeEnvironment.getApplication()
val prefs get() = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

fun stored(vararg keys: String) = keys.map { prefs.getString(it, null) }

// Stores the sign-in keys as the host app does.
fun signIn(baseUrl: String, token: String = "token", canChat: Boolean = true) = prefs.edit(commit = true) {
    putString("molly_api_base", baseUrl)
    putString("molly_access_token", token)
    putString("molly_can_chat", "$canChat")
}

// Runs the main looper until `done` holds, for at most ten seconds.
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle runs what the worker threads posted to the main looper, such as their runOnUiThread
        // blocks, which would otherwise wait; the sleep gives those threads time between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

// The title, status and preview that the widget shows.
fun widgetShows(id: Int) = listOf(R.id.title, R.id.status, R.id.preview)
    .map { widgets.getViewFor(id).findViewById<TextView>(it)!!.text.toString() }

// Places a widget, so that Android calls WidgetProvider, and waits until it shows the refresh.
fun placeWidget() = widgets.createWidget(WidgetProvider::class.java, R.layout.widget).also { id ->
    waitUntil { stored("molly_status", "molly_preview").map { it.orEmpty() }.let { it[0] != "" && it == widgetShows(id).drop(1) } }
}

// Taps Reply on the widget, types the text on the screen that opens, taps Send and waits.
fun reply(id: Int, text: String): ReplyActivity {
    widgets.getViewFor(id).findViewById<View>(R.id.reply)!!.performClick()
    // The tap only records the Reply intent as started; building it here takes ReplyActivity
    // through onCreate.
    val screen = Robolectric.buildActivity(ReplyActivity::class.java, shadowOf(context).nextStartedActivity!!).setup().get()
    screen.findViewById<TextView>(R.id.reply_text)!!.text = text
    // Counted before Send, so the wait below can tell a new error toast from an earlier one.
    val toasts = ShadowToast.shownToastCount()
    screen.findViewById<View>(R.id.send)!!.performClick()
    waitUntil { screen.isFinishing || ShadowToast.shownToastCount() > toasts }
    return screen
}

// For the tests: signs in to a loopback server with a fixed status and body for each path.
fun signInToCanned(vararg answers: Triple<String, Int, String>) {
    // Port 0 takes a free port, read back below for the base URL; every method on a path gets the
    // same canned answer.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    for ((path, status, body) in answers) {
        server.createContext(path) { exchange ->
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
    }
    server.start()
    signIn("http://${server.address.hostString}:${server.address.port}")
}

/**
 * The message of what block throws, or null if it returns normally.
 */
fun errorOf(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message
