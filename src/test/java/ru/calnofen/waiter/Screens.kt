/*
 * Helpers shared by the Robolectric tests: walking a view tree for texts and buttons, starting an
 * AlarmActivity from string extras, and preparing and observing the sound and the vibrator.
 */
package ru.calnofen.waiter

import android.content.Context
import android.content.Intent
import android.media.*
import android.net.Uri
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Lists the view and then every descendant, depth first, each parent before its children.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { (0 until it.childCount).flatMap { i -> it.getChildAt(i).all() } } ?: listOf())

fun AlarmActivity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * single fails unless exactly one button carries the label.
 */
fun View.button(label: String) = all().filterIsInstance<Button>().single { it.text == label }

/**
 * Every extra is passed as a string, in the same way as the service passes them.
 */
fun alarm(vararg extras: Pair<String, String>): AlarmActivity = Robolectric.buildActivity(
    AlarmActivity::class.java, Intent(getApplication(), AlarmActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } },
).setup().get()

// Lets the sound at uri play (a ringtone plays only while its stream's volume is above 0) and hands
// on the player that the ringtone creates.
fun playable(uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)): () -> MediaPlayer {
    (getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    // Gives the data source a duration of 1000 ms and no preparation delay, so the player can
    // prepare and start.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getApplication(), uri), ShadowMediaPlayer.MediaInfo(1000, 0))
    var player: MediaPlayer? = null
    // The listener keeps the most recently created player, replacing any earlier one.
    ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    // Fails with a NullPointerException if no player has been created yet.
    return { player!! }
}

/**
 * Reads the vibrator's state from its Robolectric shadow.
 */
fun vibrating() = shadowOf(getApplication().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating
