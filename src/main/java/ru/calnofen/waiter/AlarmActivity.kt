/*
 * Shows a full-screen, lock-screen alert for one alert, identified by the intent's "id" extra, and
 * sends the waiter's answer to CallMonitorService. render builds the screen from the intent
 * extras, and startAlarm starts an AlarmSignal for the alert's kind. Accept, snooze or Back each
 * stop the signal, start the service with that action and the alert_id, and close the screen. A
 * DISMISS broadcast for the same id stops the signal and finishes without sending anything back.
 * onNewIntent swaps in the new intent and redraws, so every handler reads the latest alert's
 * extras.
 */
package ru.calnofen.waiter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class AlarmActivity : AppCompatActivity() {
    /**
     * Holds the sound for the current alert so stopAlarm can end it; it is null while nothing is
     * sounding.
     */
    private var signal: AlarmSignal? = null
    private val dismissed = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Compares against the activity's current intent, which onNewIntent replaces, so a
            // dismissal for an earlier alert does not close a newer one.
            if (intent.getStringExtra("alert_id") == this@AlarmActivity.intent.getStringExtra("id")) {
                stopAlarm()
                finish()
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy; RECEIVER_NOT_EXPORTED keeps other apps
        // from delivering this broadcast.
        ContextCompat.registerReceiver(
            this,
            dismissed,
            IntentFilter("ru.calnofen.waiter.DISMISS"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // «Назад»: заказ откладывается, остальные вызовы принимаются.
                override fun handleOnBackPressed() {
                    // Reads the intent when Back is pressed, so after onNewIntent the choice
                    // follows the newest alert's kind.
                    respond(
                        if (intent.getStringExtra("kind") == "order") CallMonitorService.ACTION_SNOOZE
                        else CallMonitorService.ACTION_ACCEPT,
                    )
                }
            },
        )
        // Окно сигнала показывается поверх блокировки экрана и не даёт экрану погаснуть.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
        // Полноэкранный режим: системные бары скрыты.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
        // Draws the screen before the sound starts; both read the same intent extras.
        render()
        startAlarm()
    }
    override fun onNewIntent(intent: Intent) {
        // setIntent must come first because render, startAlarm and respond all read `intent`;
        // without it they would keep using the old alert's extras.
        super.onNewIntent(intent); setIntent(intent); render(); startAlarm()
    }
    private fun render() {
        val table = intent.getStringExtra("table") ?: "—"
        val restaurant = intent.getStringExtra("restaurant") ?: "CalnoFen"
        val kind = intent.getStringExtra("kind")

        val isOrder = kind == "order"
        // Picks the headline, for example kind "cash" gives the cash bill request, and a missing
        // or unknown kind falls back to the waiter call text.
        val headline = if (isOrder) {
            intent.getStringExtra("label") ?: "НОВЫЙ ЗАКАЗ"
        } else when (kind) {
            "card" -> "ГОСТЬ ПРОСИТ СЧЁТ · КАРТА"
            "cash" -> "ГОСТЬ ПРОСИТ СЧЁТ · НАЛИЧНЫЕ"
            else -> "ВЫЗОВ ОФИЦИАНТА"
        }
        // The layout is built in code, and setContentView replaces the whole tree, so calling
        // render again does not stack views.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(28, 40, 28, 40)
            setBackgroundColor(Color.rgb(16, 17, 13))
        }
        root.addView(text(headline, 18f, Color.rgb(230, 255, 83)))
        root.addView(text("СТОЛ", 28f), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 32 })
        root.addView(text(table, 132f, Color.rgb(230, 255, 83)))
        root.addView(text(restaurant, 20f, Color.LTGRAY), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = 40 })

        val accept = Button(this).apply {
            this.text = if (isOrder) "ПРИНЯТЬ" else "ПРИНЯЛ"
            textSize = 24f
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.rgb(230, 255, 83))
            setPadding(28, 22, 28, 22)
            setOnClickListener { respond(CallMonitorService.ACTION_ACCEPT) }
        }
        root.addView(accept, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Only orders get a snooze button, which matches Back snoozing only orders.
        if (isOrder) {
            root.addView(Button(this).apply {
                text = "ОТЛОЖИТЬ НА 2 МИНУТЫ"
                textSize = 18f
                setOnClickListener { respond(CallMonitorService.ACTION_SNOOZE) }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 16 })
        }
        setContentView(root)
    }

    private fun text(value: String, size: Float, color: Int = Color.WHITE): TextView =
        TextView(this).apply { text = value; textSize = size; setTextColor(color); gravity = Gravity.CENTER }

    private fun startAlarm() {
        // Stops any earlier signal first, so a new intent does not leave two sounds playing.
        stopAlarm()
        // A missing kind counts as "call", and AlarmSignal uses the kind to pick its sound_<kind>
        // setting, so "card" reads sound_card and an order reads sound_call.
        val kind = intent.getStringExtra("kind") ?: "call"
        // Заказ звучит тем же сигналом, что и вызов.
        signal = AlarmSignal(this, if (kind != "order") kind else "call").also { it.start() }
    }

    private fun stopAlarm() {
        signal?.stop()
        signal = null
    }

    /**
     * Silences the alarm before handing the action to the service, together with the current
     * alert's id.
     */
    private fun respond(action: String) {
        stopAlarm()
        startService(Intent(this, CallMonitorService::class.java).setAction(action)
            .putExtra("alert_id", intent.getStringExtra("id")))
        finish()
    }

    override fun onDestroy() {
        // Matches the registration in onCreate; stopAlarm also ends any sound still playing if the
        // activity is destroyed without an answer.
        unregisterReceiver(dismissed)
        stopAlarm(); super.onDestroy()
    }
}
