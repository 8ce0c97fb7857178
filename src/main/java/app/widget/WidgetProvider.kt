/*
 * Draws the home screen widget from the HomeWidgetPreferences file, and has that file refreshed
 * when Android asks for an update. onUpdate draws the stored values at once, refreshes on a worker
 * thread, then draws again, so both a refresh and its error reach the screen. showStoredState is
 * the one drawing path, and ReplyActivity also uses it after a send.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

import androidx.core.content.edit

private const val TAG = "MollyWidgetProvider"

class WidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        showStoredState(context)
        // goAsync keeps the receiver alive while the refresh runs off the main thread.
        val pending = goAsync()
        Thread {
            try {
                WidgetApi.refreshWidget(context)
            } catch (e: Exception) {
                // Only the status takes the message; the other widget keys keep their old values.
                Log.w(TAG, "Widget refresh failed", e)
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                    .edit(commit = true) {
                        putString("molly_status", e.message)
                    }
            }
            // Runs after either outcome, and finish comes only after it, since the system may end
            // the receiver once finish is called.
            showStoredState(context)
            pending?.finish()
        }.start()
    }

    companion object {
        // Shows the stored state on every placed widget, without a new refresh.
        fun showStoredState(context: Context) {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val reply = PendingIntent.getActivity(
                context,
                0,
                Intent(context, ReplyActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
            val views = RemoteViews(context.packageName, R.layout.widget).apply {
                // Until a refresh has stored them, missing keys show the title Molly and an empty
                // status and preview.
                setTextViewText(R.id.title, prefs.getString("molly_title", "Molly"))
                setTextViewText(R.id.status, prefs.getString("molly_status", ""))
                setTextViewText(R.id.preview, prefs.getString("molly_preview", ""))
                setOnClickPendingIntent(R.id.reply, reply)
            }
            val manager = AppWidgetManager.getInstance(context)
            // Every widget id of this provider gets the same views, so all placed widgets show one
            // state.
            manager.updateAppWidget(manager.getAppWidgetIds(ComponentName(context, WidgetProvider::class.java)), views)
        }
    }
}
