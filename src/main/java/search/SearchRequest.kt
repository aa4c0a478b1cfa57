package search

/** At most [limit] suggestions; a query waits [requestDebounce] ms for a newer one before it runs. */
data class SearchRequest(val limit: Int, val requestDebounce: Int)

data class RequestOptions(val query: String, val options: SearchRequest)

data class ResponseInfo(val requestOptions: RequestOptions)
