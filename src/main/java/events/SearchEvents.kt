package events

import com.google.gson.annotations.SerializedName

/** A search telemetry event; [event] names its kind, e.g. "search.start". */
open class SearchEvent {
    @SerializedName("event") var event: String? = null
    @SerializedName("created") var created: String? = null
}

class QueryChangeEvent : SearchEvent()

class FeedbackEvent : SearchEvent()

class SearchStartEvent : SearchEvent()

class SearchSelectEvent : SearchEvent()
