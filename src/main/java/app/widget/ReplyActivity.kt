/*
 * Screen opened by the widget's Reply button: Send posts the typed text through WidgetApi on a
 * worker thread, then on the main thread either redraws the widgets from stored values and closes,
 * or shows the error as a toast.
 */
package app.widget

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

class ReplyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reply)
        val text = findViewById<EditText>(R.id.reply_text)!!
        findViewById<Button>(R.id.send)!!.setOnClickListener {
            // Read at the tap, on the main thread, before the worker starts.
            val body = text.text.toString()
            // The send waits on the network, so it runs off the main thread.
            Thread {
                try {
                    WidgetApi.sendReply(this, body)
                    runOnUiThread {
                        WidgetProvider.showStoredState(this)
                        finish()
                    }
                } catch (e: Exception) {
                    // The screen stays open with the text kept, so the user can correct it.
                    runOnUiThread {
                        Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }.start()
        }
    }
}
