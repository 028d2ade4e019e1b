package ru.calnofen.waiter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.Executors

// Опрашивает ленту ресторана, пока идёт мониторинг, и поднимает AlarmActivity для каждого нового алерта.
class CallMonitorService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val network = Executors.newSingleThreadExecutor()
    private val inbox by lazy { AlertInbox(this) }
    private var stopped = false
    // The alert that this service last put on screen.
    private var shownId: String? = null
    private val poll = object : Runnable {
        override fun run() {
            // The address is read on every round. A failed round (server down, not JSON, no scope) is skipped.
            getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_FEED_URL, null)?.let { address ->
                network.execute {
                    val feed = runCatching { JSONObject(URL(address).readText()) }.getOrNull()
                    if (feed != null) handler.post { if (!stopped && runCatching { inbox.ingest(feed) }.isSuccess) show() }
                }
            }
            handler.postDelayed(this, 5_000L)
        }
    }
    private val reminder = Runnable { show() }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel("monitor", "Мониторинг", NotificationManager.IMPORTANCE_LOW))
        }
        startForeground(
            1,
            NotificationCompat.Builder(this, "monitor").setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Официант").setContentText("Слежу за вызовами и заказами").setOngoing(true).build(),
        )
        handler.post(poll)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("alert_id")
        when (intent?.action) {
            ACTION_ACCEPT -> id?.let(inbox::accept)
            ACTION_SNOOZE -> id?.let { inbox.snooze(it) }
            else -> return START_STICKY
        }
        // The screen has closed itself, so the next due alert rings at once.
        shownId = null
        show()
        return START_STICKY
    }

    private fun show() {
        handler.removeCallbacks(reminder)
        shownId?.takeUnless(inbox::contains)?.let {
            // The feed withdrew the alert on screen. The screen's receiver is not exported.
            sendBroadcast(Intent("ru.calnofen.waiter.DISMISS").setPackage(packageName).putExtra("alert_id", it))
            shownId = null
        }
        val item = inbox.next()
        if (item == null) {
            // Alerts may be pending but snoozed.
            inbox.reminderDeadline().takeIf { it > 0 }
                ?.let { handler.postDelayed(reminder, it - System.currentTimeMillis()) }
            return
        }
        if (item.optString("id") == shownId) return
        shownId = item.optString("id")
        val alarm = Intent(this, AlarmActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A field that the item lacks stays out, so the screen's own defaults apply.
        for (name in listOf("id", "kind", "table", "restaurant", "label")) {
            if (!item.isNull(name)) alarm.putExtra(name, item.get(name).toString())
        }
        startActivity(alarm)
    }

    override fun onDestroy() {
        // Stopped from the launcher screen: the next start only remembers its first feed.
        stopped = true
        handler.removeCallbacksAndMessages(null)
        network.shutdownNow()
        inbox.clear()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    companion object {
        const val PREFS = "monitor_settings"
        const val KEY_FEED_URL = "feed_url"
        const val ACTION_ACCEPT = "ru.calnofen.waiter.ACCEPT"
        const val ACTION_SNOOZE = "ru.calnofen.waiter.SNOOZE"
    }
}
