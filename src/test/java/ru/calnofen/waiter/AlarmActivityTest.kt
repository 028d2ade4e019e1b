package ru.calnofen.waiter

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(vararg extras: Pair<String, String>): AlarmActivity {
        val intent = Intent(app, AlarmActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().get()
    }

    private fun sentAction(alertId: String): String {
        val sent = shadowOf(app).nextStartedService
        assertEquals(CallMonitorService::class.java.name, sent.component?.className)
        assertEquals(alertId, sent.getStringExtra("alert_id"))
        return sent.action!!
    }

    @Test
    fun billScreenShowsItsAlertRingsAndAcceptSendsAccept() {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        // Ringtone plays only while its stream's volume is above 0.
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val activity = open("id" to "42", "kind" to "card", "table" to "7", "restaurant" to "Терраса")
        val texts = activity.window.decorView.texts()
        assertTrue(texts.containsAll(listOf("ГОСТЬ ПРОСИТ СЧЁТ · КАРТА", "СТОЛ", "7", "Терраса")))
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vibrator.isVibrating)
        assertTrue(player!!.isPlaying)

        activity.window.decorView.button("ПРИНЯЛ").performClick()
        assertEquals(CallMonitorService.ACTION_ACCEPT, sentAction("42"))
        assertTrue(activity.isFinishing)
        assertFalse(vibrator.isVibrating)
    }
}
