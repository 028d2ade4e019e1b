/*
 * Checks that MainActivity's controls persist the settings that AlarmActivity then follows, that
 * they start and stop the service, and that a sound picked for a kind is stored and played for
 * that kind.
 */
package ru.calnofen.waiter

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.widget.EditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh screen.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val screen = activity.window.decorView
    private val prefs = getApplication().getSharedPreferences(AlarmSignal.PREFS, 0)

    @Test
    fun startSavesTheSettingsThatTheSignalFollowsAndStopStops() {
        val url = "http://127.0.0.1:8080/feed.json"
        // EditTexts come in screen order: address, volume, repeat.
        screen.all().filterIsInstance<EditText>().zip(listOf(url, "150", "30")).forEach { (field, text) -> field.setText(text) }
        // CheckBox is a Button, so button() finds it; vibration starts checked, so this click
        // turns it off.
        screen.button("Вибрация").performClick()
        screen.button("НАЧАТЬ").performClick()
        assertEquals(CallMonitorService::class.java.name, shadowOf(getApplication()).nextStartedService.component?.className)
        assertEquals(url, getApplication().getSharedPreferences(CallMonitorService.PREFS, 0).getString(CallMonitorService.KEY_FEED_URL, null))
        val player = playable()
        alarm()
        // A repeat of 30 seconds means the player does not loop, and the cleared checkbox means no
        // vibration.
        assertFalse(vibrating() || player().isLooping)
        // The stored volume of 150 reaches the player as 1f.
        assertEquals(1f, shadowOf(player()).leftVolume)
        screen.button("ОСТАНОВИТЬ").performClick()
        assertEquals(CallMonitorService::class.java.name, shadowOf(getApplication()).nextStoppedService.component?.className)
    }

    @Test
    fun pickedSoundIsStoredAndPlayedForItsKind() {
        // This kind sits at index 1, so the result comes back with request code 1 and is stored
        // under sound_card.
        screen.button("ЗВУК: СЧЁТ · КАРТА").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        val sound = Uri.parse("content://media/internal/audio/media/7")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound))
        assertEquals(sound.toString(), prefs.getString("sound_card", null))
        // The picked URI needs its own media info before the ringtone can play it.
        val player = playable(sound)
        alarm("kind" to "card")
        assertTrue(player().isPlaying)
    }
}
