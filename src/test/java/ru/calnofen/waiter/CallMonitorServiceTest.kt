/*
 * Runs CallMonitorService against a local HTTP server whose body the test swaps between rounds.
 * Robolectric's paused main looper stands in for time: advancing it fires polls and reminders. The
 * service's network thread runs for real, so each round waits for the result to be posted back
 * before running it. Rung screens are read as started activity intents.
 */
package ru.calnofen.waiter

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.time.Duration

// The app's classes are instrumented so that their clock is Robolectric's.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ru.calnofen.waiter"])
class CallMonitorServiceTest {
    /**
     * Written by the test thread and read by the server's thread.
     */
    @Volatile private var feed = ""
    /**
     * Port 0 lets the system pick a free port, and the URL is built from server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(feed.toByteArray()) } }
        start()
    }
    private val looper = shadowOf(Looper.getMainLooper())

    @After fun stopServer() = server.stop(0)

    /**
     * The address is committed before create, because onCreate posts the first poll at once. The
     * ids served here form the first feed, which is only remembered.
     */
    private fun start(vararg ids: String) = Robolectric.buildService(CallMonitorService::class.java).also {
        getApplication().getSharedPreferences(CallMonitorService.PREFS, 0).edit()
            .putString(CallMonitorService.KEY_FEED_URL, "http://127.0.0.1:${server.address.port}/").commit()
        round(*ids) { assertNotNull(shadowOf(it.create().get()).lastForegroundNotification) }
    }

    // Serves a feed with these requests and orders, lets the service poll it (on a start it polls at
    // once) and waits until the service has taken it.
    private fun round(vararg ids: String, orders: String = "", poll: () -> Unit = { looper.idleFor(Duration.ofSeconds(5)) }) {
        feed = """{"scope":"a","requests":[${ids.joinToString(",") { """{"id":"$it"}""" }}],"orders":[$orders]}"""
        poll()
        // Waits up to about 5 seconds (501 × 10 ms) for the network thread to post its result onto
        // the main looper; idle then runs that ingest and the show after it.
        for (i in 0..500) if (looper.isIdle) Thread.sleep(10) else break
        looper.idle()
    }

    /**
     * Pops the next started activity, so each ring is seen once and null means nothing rang.
     */
    private fun rang(): Intent? = shadowOf(getApplication()).nextStartedActivity

    /**
     * Delivers the same intent that the alarm screen sends to the service.
     */
    private fun CallMonitorService.take(action: String, id: String) =
        onStartCommand(Intent(action).putExtra("alert_id", id), 0, 1)

    @Test
    fun newAlertRingsAndAcceptRingsTheNext() {
        val service = start().get()
        // The start's first feed was empty, so both orders are new here. The table arrives as the
        // number 5 and is passed on as "5", and the missing restaurant stays out of the extras.
        round(orders = """{"id":"o1","kind":"order","table":5,"label":"Борщ"}, {"id":"o2"}""")
        val shown = rang()!!
        assertEquals(AlarmActivity::class.java.name, shown.component?.className)
        assertEquals(listOf("o1", "order", "5", null, "Борщ"), listOf("id", "kind", "table", "restaurant", "label").map(shown::getStringExtra))
        service.take(CallMonitorService.ACTION_ACCEPT, "o1")
        assertEquals("o2", rang()!!.getStringExtra("id"))
    }

    @Test
    fun snoozedOrderRingsAgainAfterTwoMinutes() {
        val service = start().get()
        round(orders = """{"id":"o1"}""")
        service.take(CallMonitorService.ACTION_SNOOZE, rang()!!.getStringExtra("id")!!)
        round(orders = """{"id":"o1"}""")
        looper.idleFor(Duration.ofSeconds(110))
        assertNull(rang())
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals("o1", rang()!!.getStringExtra("id"))
    }

    @Test
    fun withdrawnAlertClosesOnlyItsScreen() {
        start()
        round("r1", "r2")
        // The first screen is built from the intent that the service started for r1, and the
        // second is started directly for r2. Serving only r2 makes the service send its DISMISS
        // broadcast for r1 alone.
        val shown = Robolectric.buildActivity(AlarmActivity::class.java, rang()).setup().get()
        val other = alarm("id" to "r2")
        round("r2")
        assertTrue(shown.isFinishing)
        assertFalse(other.isFinishing)
    }

    @Test
    fun stopClearsTheQueue() {
        // Destroying clears the queue, so the next start treats its feed holding r1 as a first
        // feed and does not ring.
        start().destroy()
        start("r1")
        assertNull(rang())
    }
}
