/*
 * Builds the start screen in code and keeps what it collects in two preference files: the feed
 * address in the monitor service's file and the signal settings in AlarmSignal's file. НАЧАТЬ
 * writes both files and then starts CallMonitorService in the foreground. ОСТАНОВИТЬ only stops
 * the service. Each sound button opens the system alarm-ringtone picker with its kind's index as
 * the request code. onActivityResult turns that index back into the kind and stores the picked
 * sound under sound_ plus the kind.
 */
package ru.calnofen.waiter

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

// Стартовый экран: адрес ленты, запуск и остановка мониторинга, настройки сигнала.
class MainActivity : AppCompatActivity() {
    /**
     * The first of each pair names the stored sound key and the second is the button title; a
     * kind's position is its request code, so reordering this list changes which key a pending
     * picker result lands in.
     */
    private val kinds = listOf("call" to "ВЫЗОВ", "card" to "СЧЁТ · КАРТА", "cash" to "СЧЁТ · НАЛИЧНЫЕ")
    /**
     * Lazy, since the activity's preferences can be read only once it is attached to its context.
     */
    private val alarm by lazy { getSharedPreferences(AlarmSignal.PREFS, MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val monitor = getSharedPreferences(CallMonitorService.PREFS, MODE_PRIVATE)
        val service = Intent(this, CallMonitorService::class.java)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(28, 40, 28, 40) }
        val address = field("Адрес ленты", monitor.getString(CallMonitorService.KEY_FEED_URL, "")!!, root)
        address.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        val vibration = CheckBox(this).apply { text = "Вибрация"; isChecked = alarm.getBoolean(AlarmSignal.KEY_VIBRATION, true) }
        root.addView(vibration)
        // These defaults, 100 and 0, match the fallbacks that НАЧАТЬ writes for unreadable input.
        val volume = field("Громкость, %", alarm.getInt(AlarmSignal.KEY_VOLUME, 100).toString(), root)
        val repeat = field("Повтор, секунд (0 — непрерывно)", alarm.getInt(AlarmSignal.KEY_REPEAT, 0).toString(), root)
        listOf(volume, repeat).forEach { it.inputType = InputType.TYPE_CLASS_NUMBER }
        button("НАЧАТЬ", root) {
            // The address is stored trimmed, and an empty field is stored as it is; the service
            // then fails that round's request and skips it.
            monitor.edit().putString(CallMonitorService.KEY_FEED_URL, address.text.toString().trim()).apply()
            alarm.edit().putBoolean(AlarmSignal.KEY_VIBRATION, vibration.isChecked)
                .putInt(AlarmSignal.KEY_VOLUME, volume.text.toString().toIntOrNull() ?: 100)
                .putInt(AlarmSignal.KEY_REPEAT, repeat.text.toString().toIntOrNull() ?: 0).apply()
            ContextCompat.startForegroundService(this, service)
        }
        // Stopping runs the service's onDestroy, which clears its alert queue.
        button("ОСТАНОВИТЬ", root) { stopService(service) }
        kinds.forEachIndexed { index, (_, title) ->
            button("ЗВУК: $title", root) {
                // The request code is the index of the kind.
                @Suppress("DEPRECATION")
                startActivityForResult(
                    Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM),
                    index,
                )
            }
        }
        setContentView(root)
    }

    /**
     * Adds a label and then the field below it, so the order of calls sets the order on screen; it
     * returns the field so the caller can read it later.
     */
    private fun field(label: String, value: String, root: LinearLayout) = EditText(this).also {
        root.addView(TextView(this).apply { text = label })
        it.setText(value)
        root.addView(it)
    }

    /**
     * The button is only added to root and not kept; its click runs the given block.
     */
    private fun button(label: String, root: LinearLayout, click: () -> Unit) =
        root.addView(Button(this).apply { text = label; setOnClickListener { click() } })

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A request code outside the kinds list is ignored; for example, code 1 maps to card.
        val kind = kinds.getOrNull(requestCode)?.first ?: return
        @Suppress("DEPRECATION")
        val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // A cancelled picker or a missing URI leaves any earlier sound for that kind in place.
        if (resultCode == RESULT_OK && uri != null) alarm.edit().putString("sound_$kind", uri.toString()).apply()
    }
}
