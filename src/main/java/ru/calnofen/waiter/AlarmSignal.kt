/*
 * Plays a ringtone and a vibration for one alert kind, reading its settings from the
 * alarm_settings preferences each time start is called. When repeat_seconds is 0 the ringtone
 * loops (API 28+). Otherwise looping is turned off and a main-thread runnable restarts the
 * ringtone every N seconds if it has finished. stop cancels the runnable, the ringtone and the
 * vibration, and start calls stop first.
 */
package ru.calnofen.waiter

import android.content.Context
import android.content.SharedPreferences
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

// Звук, вибрация и повтор сигнала по настройкам из alarm_settings.
class AlarmSignal(private val context: Context, private val kind: String) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    /**
     * Reschedules itself while repeat_seconds stays above 0, reading the setting again on every
     * run; for example 5 checks every 5000 ms, and changing it to 0 ends the chain after the next
     * run.
     */
    private val replay = object : Runnable {
        override fun run() {
            val current = ringtone
            if (current != null && !current.isPlaying) current.play()
            val repeat = prefs.getInt(KEY_REPEAT, 0)
            if (repeat > 0) handler.postDelayed(this, repeat * 1000L)
        }
    }

    fun start() {
        stop()
        // A per-kind URI string, such as sound_card, overrides the device's default alarm sound.
        val sound = prefs.getString("sound_$kind", null)
            ?.let(Uri::parse)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // The ringtone is only used through safe calls, so a null ringtone skips sound but still
        // allows vibration.
        ringtone = RingtoneManager.getRingtone(context, sound)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Limits the stored volume to 10–100 percent, so 5 becomes 0.1 and 250 becomes 1.0;
            // below API 28 neither volume nor looping is set.
            val percent = prefs.getInt(KEY_VOLUME, 100).coerceIn(10, 100)
            ringtone?.volume = percent / 100f
            // Без повтора звук зациклен; с повтором его перезапускает replay.
            ringtone?.isLooping = prefs.getInt(KEY_REPEAT, 0) == 0
        }
        ringtone?.play()
        prefs.getInt(KEY_REPEAT, 0).takeIf { it > 0 }
            ?.let { handler.postDelayed(replay, it * 1000L) }
        if (prefs.getBoolean(KEY_VIBRATION, true)) {
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Waits 0 ms, then vibrates 800 ms, pauses 350 ms, vibrates 800 ms and pauses 350 ms;
            // repeat index 0 repeats the pattern until cancel.
            val pattern = longArrayOf(0, 800, 350, 800, 350)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION") vibrator?.vibrate(pattern, 0)
            }
        }
    }

    /**
     * Can be called repeatedly; clearing the fields makes later calls do nothing.
     */
    fun stop() {
        handler.removeCallbacks(replay)
        ringtone?.stop(); ringtone = null
        vibrator?.cancel(); vibrator = null
    }

    companion object {
        const val PREFS = "alarm_settings"
        const val KEY_VIBRATION = "vibration"
        const val KEY_VOLUME = "volume"
        const val KEY_REPEAT = "repeat_seconds"
    }
}
