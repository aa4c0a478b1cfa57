package engine

/** Options the core search engine is created with. */
class SearchEngineOptions(val accessToken: String, val apiUrl: String? = null)

/** The platform the search engine reports itself as. */
class SmsSettingsLoaded(val name: String)
