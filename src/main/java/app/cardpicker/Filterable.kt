package app.cardpicker

/** A picker whose items can be narrowed down by a search text. */
interface Filterable {
    fun filter(text: String, exactMatchOnly: Boolean)
}
