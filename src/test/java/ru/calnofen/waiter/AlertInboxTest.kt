/*
 * Exercises AlertInbox's rules on plain JSON feeds, passing explicit times in place of the clock.
 */
package ru.calnofen.waiter

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class AlertInboxTest {
    /**
     * Each feed holds the single request r1, and only its requestCount changes between rounds.
     */
    private fun feed(scope: String, count: Int) =
        JSONObject("""{"scope":"$scope","requests":[{"id":"r1","requestCount":$count}]}""")

    @Test
    fun firstFeedIsRememberedAndARepeatRingsAgainClearingItsSnooze() {
        val inbox = AlertInbox()
        inbox.ingest(feed("a", 1))
        // The first feed is only remembered, so r1 does not ring.
        assertNull(inbox.next())
        inbox.ingest(feed("a", 2))
        inbox.snooze("r1", now = 0)
        assertNull(inbox.next(now = 1))
        // Count 3 is a new repeat, so r1 rings at time 1 even though its snooze from time 0 is
        // still running.
        inbox.ingest(feed("a", 3))
        assertEquals("r1", inbox.next(now = 1)?.getString("id"))
    }

    @Test
    fun newScopeAndUnreadableStateStartAfresh() {
        val inbox = AlertInbox()
        inbox.ingest(feed("a", 1))
        inbox.ingest(feed("b", 2))
        assertNull(inbox.next())
        // Stored state that is not valid JSON is dropped, so this first feed is again only
        // remembered.
        assertNull(AlertInbox("not json").apply { ingest(feed("a", 1)) }.next())
    }
}
