package ru.calnofen.waiter

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

// The views that the screens build in code, found by their text.
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group ->
    (0 until group.childCount).flatMap { group.getChildAt(it).all() }
} ?: emptyList())

fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }

fun View.button(label: String): Button = all().filterIsInstance<Button>().single { it.text == label }
