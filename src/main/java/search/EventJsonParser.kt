/*
 * Turns a JSON event string into a typed search event. It reads the "event" field with JSONObject,
 * then has Gson deserialize the whole string into the matching event class. An unrecognized type
 * throws IllegalArgumentException, and a missing field makes getString throw.
 */
package search

import com.google.gson.Gson

import events.FeedbackEvent
import events.QueryChangeEvent
import events.SearchEvent
import events.SearchSelectEvent
import events.SearchStartEvent

import org.json.JSONObject

class EventJsonParser {
    private val gson = Gson()

    fun parse(jsonEvent: String): SearchEvent {
        val type = JSONObject(jsonEvent).getString("event")

        return when (type) {
            "search.query_change" -> gson.fromJson(jsonEvent, QueryChangeEvent::class.java)
            "search.feedback" -> gson.fromJson(jsonEvent, FeedbackEvent::class.java)
            "search.start" -> gson.fromJson(jsonEvent, SearchStartEvent::class.java)
            "search.select" -> gson.fromJson(jsonEvent, SearchSelectEvent::class.java)
            else -> throw IllegalArgumentException("Unknown event type $type")
        }
    }
}
