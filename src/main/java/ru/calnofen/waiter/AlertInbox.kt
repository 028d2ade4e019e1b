/*
 * Keeps the queue of alerts not yet accepted, held as one JSON object with a scope, the seen
 * signatures, an initialized flag and a pending map of id → {item, due}. ingest compares each feed
 * snapshot with the seen signatures, and next, accept and snooze work on the pending map. Every
 * change writes the whole JSON through persist. The Context constructor stores it in the
 * alert_inbox preferences under "data" using a synchronous commit, while the default constructor
 * keeps it in memory only.
 */
package ru.calnofen.waiter

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Очередь алертов, которые официант ещё не принял; состояние сохраняется через persist.
class AlertInbox(
    initial: String = "{}",
    private val persist: (String) -> Unit = {},
) {
    constructor(context: Context) : this(
        context.getSharedPreferences("alert_inbox", Context.MODE_PRIVATE)
            .getString("data", "{}")
            ?: "{}",
        { value ->
            context.getSharedPreferences("alert_inbox", Context.MODE_PRIVATE)
                .edit()
                .putString("data", value)
                .commit()
        },
    )
    // Unreadable stored text starts from an empty state instead of throwing.
    private var data = runCatching { JSONObject(initial) }.getOrDefault(JSONObject())

    private fun save() { persist(data.toString()) }

    // Creates the pending object inside data on first use, so entries added through it are part of
    // what save writes.
    private fun pending(): JSONObject = data.optJSONObject("pending")
        ?: JSONObject().also { data.put("pending", it) }

    // Первый срез только запоминается и не будит старые события. Новая подпись
    // (id:requestCount) того же айтема снова ставит его в очередь; айтемы,
    // пропавшие из ленты, из очереди убираются.
    fun ingest(feed: JSONObject) {
        // A missing scope makes getString throw; a different scope drops all history and pending
        // entries.
        val scope = feed.getString("scope")
        if (data.optString("scope") != scope) data = JSONObject().put("scope", scope)
        // False on the first ingest after a reset or scope change, so that snapshot only records
        // signatures.
        val wasInitialized = data.optBoolean("initialized")
        val previous = data.optJSONArray("seen") ?: JSONArray()
        val seen = buildSet {
            for (index in 0 until previous.length()) add(previous.getString(index))
        }
        val nextSeen = JSONArray()
        val activeKeys = mutableSetOf<String>()
        for (key in listOf("requests", "orders")) {
            val items = feed.optJSONArray(key) ?: JSONArray()
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val id = item.getString("id")
                // For example, id "a7" with requestCount 3 gives "a7:3"; when the count becomes 4
                // the new signature re-queues the item with due 0, which replaces any snooze.
                val signature = "$id:${item.optInt("requestCount", 1)}"
                activeKeys.add(id)
                nextSeen.put(signature)
                if (wasInitialized && signature !in seen) {
                    pending().put(id, JSONObject().put("item", item).put("due", 0L))
                }
            }
        }
        // Copies the keys to a list before removing any, so the pending map is not changed while
        // its key iterator is in use.
        pending().keys().asSequence().toList().filterNot { it in activeKeys }
            .forEach { pending().remove(it) }
        data.put("seen", nextSeen).put("initialized", true)
        save()
    }

    // Returns the item of the first pending entry whose due ≤ now, in key iteration order; due 0
    // is ready at once, and null means nothing is due.
    fun next(now: Long = System.currentTimeMillis()): JSONObject? {
        val entries = pending()
        for (key in entries.keys()) {
            val entry = entries.getJSONObject(key)
            if (entry.optLong("due") <= now) return entry.getJSONObject("item")
        }
        return null
    }

    fun contains(id: String) = pending().has(id)

    // Latest due time among pending entries; for example, a snooze at 1_000 gives 121_000, and an
    // empty queue gives 0.
    fun reminderDeadline(): Long = pending().keys().asSequence()
        .map { pending().getJSONObject(it).optLong("due") }.maxOrNull() ?: 0L

    // Removing an unknown id does nothing, but the state is still saved.
    fun accept(id: String) {
        pending().remove(id)
        save()
    }

    // Откладывает алерт на 2 минуты.
    fun snooze(id: String, now: Long = System.currentTimeMillis()) {
        // For example, now = 1_000 sets due to 121_000; an id that is not pending is ignored.
        pending().optJSONObject(id)?.put("due", now + 120_000L)
        save()
    }

    // Сбрасывает всё состояние, включая scope и историю.
    fun clear() {
        // Also clears the initialized flag, so the next ingest again only records a baseline.
        data = JSONObject()
        save()
    }
}
