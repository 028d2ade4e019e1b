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
    private val kinds = listOf("call" to "вызов", "card" to "счёт · карта", "cash" to "счёт · наличные")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val monitor = getSharedPreferences(CallMonitorService.PREFS, MODE_PRIVATE)
        val alarm = getSharedPreferences(AlarmSignal.PREFS, MODE_PRIVATE)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(28, 40, 28, 40) }

        val address = EditText(this).apply {
            hint = "http://сервер/feed.json"
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            setText(monitor.getString(CallMonitorService.KEY_FEED_URL, ""))
        }
        val vibration = CheckBox(this).apply {
            text = "Вибрация"
            isChecked = alarm.getBoolean(AlarmSignal.KEY_VIBRATION, true)
        }
        val volume = number(alarm.getInt(AlarmSignal.KEY_VOLUME, 100))
        val repeat = number(alarm.getInt(AlarmSignal.KEY_REPEAT, 0))
        root.addView(TextView(this).apply { text = "Адрес ленты" })
        root.addView(address)
        root.addView(Button(this).apply {
            text = "НАЧАТЬ МОНИТОРИНГ"
            setOnClickListener {
                monitor.edit().putString(CallMonitorService.KEY_FEED_URL, address.text.toString().trim()).apply()
                alarm.edit()
                    .putBoolean(AlarmSignal.KEY_VIBRATION, vibration.isChecked)
                    .putInt(AlarmSignal.KEY_VOLUME, volume.text.toString().toIntOrNull() ?: 100)
                    .putInt(AlarmSignal.KEY_REPEAT, repeat.text.toString().toIntOrNull() ?: 0)
                    .apply()
                ContextCompat.startForegroundService(this@MainActivity, Intent(this@MainActivity, CallMonitorService::class.java))
            }
        })
        root.addView(Button(this).apply {
            text = "ОСТАНОВИТЬ"
            setOnClickListener { stopService(Intent(this@MainActivity, CallMonitorService::class.java)) }
        })
        root.addView(vibration)
        root.addView(TextView(this).apply { text = "Громкость, % (10–100)" })
        root.addView(volume)
        root.addView(TextView(this).apply { text = "Повтор, секунд (0 — без паузы)" })
        root.addView(repeat)
        kinds.forEachIndexed { index, (_, title) ->
            root.addView(Button(this).apply {
                text = "ЗВУК: $title"
                setOnClickListener {
                    @Suppress("DEPRECATION")
                    startActivityForResult(
                        Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM),
                        index,
                    )
                }
            })
        }
        setContentView(root)
    }

    private fun number(value: Int) = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        setText(value.toString())
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is the index of the kind whose button opened the picker.
        val kind = kinds.getOrNull(requestCode)?.first ?: return
        @Suppress("DEPRECATION")
        val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        if (resultCode == RESULT_OK && uri != null) {
            getSharedPreferences(AlarmSignal.PREFS, MODE_PRIVATE).edit().putString("sound_$kind", uri.toString()).apply()
        }
    }
}
