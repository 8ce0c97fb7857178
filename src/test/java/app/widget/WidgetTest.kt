/*
 * Checks the widget end to end under Robolectric, against MollyBackend or canned loopback answers.
 * It covers the stored status, preview and history after a refresh, refresh and send errors, and a
 * reply typed on the widget's screen. The stored sign-in keys decide which server WidgetApi calls,
 * so each test stores them before it refreshes or sends.
 */
package app.widget

import android.widget.TextView

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

import stubs.MollyBackend

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    // Refreshes from a server with these answers; gives the stored status and preview.
    private fun refresh(status: String, messages: String = "{}", code: Int = 200): List<String?> {
        // The messages path always answers 200, so code only sets the status answer.
        signInToCanned(Triple("/molly/status/", code, status), Triple("/molly/messages/", 200, messages))
        WidgetApi.refreshWidget(context)
        return stored("molly_status", "molly_preview")
    }

    private fun history(key: String) = JSONArray(stored("molly_history")[0]).let { h -> (0 until h.length()).map { h.getJSONObject(it)[key] } }

    @Test
    fun placedWidgetShowsTheRefreshedState() {
        MollyBackend("token").use { backend ->
            backend.store("user", "Hello")
            backend.store("assistant", "Hi, how can I help?")
            signIn(backend.baseUrl)

            val id = placeWidget()

            assertEquals(listOf("Molly", "Connected", "Molly: Hi, how can I help?"), widgetShows(id))
            assertEquals(listOf("You", "Molly"), history("who"))
        }
    }

    @Test
    fun statusPrecedenceAndPreviewFallbacks() {
        val idle = "Tap Reply to write Molly a message."
        // Messages stay {}, so the status alone decides. configured false wins over reachable; a
        // missing reachable means Offline, with the message as preview; with no message, the
        // preview is a fixed offline text.
        assertEquals(listOf("Not configured", idle), refresh("""{"configured": false, "reachable": true}"""))
        assertEquals(listOf("Offline", "Slow"), refresh("""{"message": "Slow"}"""))
        assertEquals("Molly is offline. Open chat when the gateway is up.", refresh("{}")[1])
    }

    @Test
    fun historyDropsLabelsCutsAndOrder() {
        // Newest first by the ends' created_at, so reversed; then the long body is the newest.
        val long = """{"body": "${"a".repeat(3000)}", "created_at": "2"}"""
        // Expected: the plain string and the blank user body are dropped, the role x entry is kept
        // as System, and the entry without a role counts as Molly.
        val messages = """["text", $long, {"role": "x", "body": "t"}, {"role": "user", "body": " ", "created_at": "1"}]"""
        // 7 characters of "Molly: ", 177 of body and one ellipsis, 185 in all.
        val preview = "Molly: " + "a".repeat(177) + "…"
        assertEquals(listOf("Connected", preview), refresh("""{"reachable": true, "message": "Slow"}""", """{"results": $messages}"""))
        assertEquals(listOf("System", "Molly"), history("who"))
        // History bodies are cut later: 2497 of the 3000 characters plus the ellipsis.
        assertEquals("a".repeat(2497) + "…", history("body")[1])
    }

    @Test
    fun refreshErrors() {
        // No sign-in keys are stored, so the refresh fails, its message becomes the status and
        // this preview stays.
        prefs.edit().putString("molly_preview", "Earlier").commit()
        val shows = widgetShows(placeWidget())
        assertTrue(shows[1].endsWith("while signed in, then try again.") && shows[2] == "Earlier")

        // Expected: a JSON detail becomes the error message, and a body without one gives a
        // message with the code.
        assertEquals("Gone", errorOf { refresh("""{"detail": "Gone"}""", code = 410) })
        assertEquals("Request failed (500)", errorOf { refresh("oops", code = 500) })
    }

    @Test
    fun replyFromTheWidgetReachesTheBackendAndTheWidget() {
        MollyBackend("token").use { backend ->
            signIn(backend.baseUrl)
            val id = placeWidget()

            reply(id, "Hello Molly")

            assertEquals("Hello Molly", backend.messages[0]["body"])
            assertEquals("Molly: You said: Hello Molly", widgetShows(id)[2])
        }
    }

    @Test
    fun failedSendsAndTheSentFallback() {
        signInToCanned(Triple("/molly/messages/", 400, """{"detail": "Too long"}"""))
        val screen = reply(placeWidget(), "Hi")
        val text = screen.findViewById<TextView>(R.id.reply_text)!!.text.toString()
        assertEquals(listOf("Too long", false, "Hi"), listOf(ShadowToast.getTextOfLatestToast(), screen.isFinishing, text))

        signInToCanned(Triple("/molly/messages/", 500, "Internal error"))
        assertEquals("Send failed (500)", errorOf { WidgetApi.sendReply(context, "Hi") })
        prefs.edit().putString("molly_can_chat", "false").commit()
        // With molly_can_chat stored as the string false, the send is expected to fail with a
        // permission message instead.
        assertEquals("Need molly.chat permission to reply from the widget.", errorOf { WidgetApi.sendReply(context, "Hi") })

        // The send succeeds without messages, and the refresh after it fails.
        signInToCanned(Triple("/molly/messages/", 201, ""), Triple("/molly/status/", 500, ""))
        prefs.edit().putString("molly_preview", "Earlier").commit()
        WidgetApi.sendReply(context, "Hi")
        // The empty send answer and the failed refresh both leave the preview as it was, with Sent
        // as the status.
        assertEquals(listOf("Sent", "Earlier"), stored("molly_status", "molly_preview"))
    }
}
