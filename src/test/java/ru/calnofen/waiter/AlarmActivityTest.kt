/*
 * Drives AlarmActivity under Robolectric. Each test starts a screen from intent extras and checks
 * its texts, its sound and vibration, and which action it sends back to CallMonitorService for
 * which alert.
 */
package ru.calnofen.waiter

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
    /**
     * Takes the next started service intent, checks that it targets CallMonitorService with the
     * expected alert id, and returns its action so that tests can compare ACCEPT and SNOOZE.
     */
    private fun sent(alertId: String) = shadowOf(getApplication()).nextStartedService.let {
        assertEquals(CallMonitorService::class.java.name to alertId, it.component?.className to it.getStringExtra("alert_id"))
        it.action
    }

    @Test
    fun billScreenShowsItsAlertRingsAndAcceptSendsAccept() {
        // This is called before the screen starts, so the player that the ringtone creates is
        // captured.
        val player = playable()
        val screen = alarm("id" to "42", "kind" to "card", "table" to "7", "restaurant" to "Терраса")
        assertTrue(screen.texts().containsAll(listOf("ГОСТЬ ПРОСИТ СЧЁТ · КАРТА", "7", "Терраса")))
        assertTrue(vibrating() && player().isPlaying)
        screen.window.decorView.button("ПРИНЯЛ").performClick()
        assertEquals(CallMonitorService.ACTION_ACCEPT, sent("42"))
        assertTrue(screen.isFinishing)
        assertFalse(vibrating() || player().isPlaying)
    }

    @Test
    fun missingFieldsShowDefaults() = assertTrue(alarm().texts().containsAll(listOf("ВЫЗОВ ОФИЦИАНТА", "—", "CalnoFen")))

    /**
     * On an order, both the snooze button and back snooze it; on an alert with no kind, back
     * accepts it.
     */
    @Test
    fun orderSnoozesByButtonOrBackAndBackOnACallAccepts() {
        val order = alarm("id" to "o1", "kind" to "order", "label" to "Борщ")
        assertTrue(order.texts().containsAll(listOf("Борщ", "ПРИНЯТЬ")))
        order.window.decorView.button("ОТЛОЖИТЬ НА 2 МИНУТЫ").performClick()
        assertEquals(CallMonitorService.ACTION_SNOOZE, sent("o1"))
        alarm("id" to "o2", "kind" to "order").onBackPressedDispatcher.onBackPressed()
        assertEquals(CallMonitorService.ACTION_SNOOZE, sent("o2"))
        // No kind is given, so the screen falls back to its default kind.
        alarm("id" to "r1").onBackPressedDispatcher.onBackPressed()
        assertEquals(CallMonitorService.ACTION_ACCEPT, sent("r1"))
    }
}
