package io.parking.core.data.api

import com.google.gson.JsonParser

/**
 * Error bodies are JSON objects such as {"error": "invalid_code", "message": "..."}. The message
 * wins over the code; a body that is not such an object gives "".
 */
class BasicErrorParser : ErrorParser {
    override fun getError(body: String): String {
        return try {
            val json = JsonParser.parseString(body).asJsonObject
            listOf("message", "error").firstNotNullOfOrNull { key ->
                json.get(key)?.takeIf { it.isJsonPrimitive }?.asString
            } ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
