// Stand-in for the Mapbox Maps SDK v10 style expressions, not a renderer: expressions are kept as
// trees and the few operators the app uses are evaluated against a feature's properties.
package com.mapbox.maps.extension.style.expressions.generated

import com.google.gson.JsonElement
import com.google.gson.JsonObject

class Expression private constructor(
    val operator: String,
    val arguments: List<Expression>,
    val literalValue: Any?
) {

    class ExpressionBuilder(private val operator: String) {
        private val arguments = mutableListOf<Expression>()

        fun addArgument(expression: Expression) = apply { arguments.add(expression) }
        fun literal(value: String) = addArgument(Expression.literal(value))
        fun literal(value: Long) = addArgument(Expression.literal(value))
        fun literal(value: Double) = addArgument(Expression.literal(value))
        fun literal(value: Boolean) = addArgument(Expression.literal(value))
        fun get(key: String) = addArgument(Expression.get(key))
        fun all(block: ExpressionBuilder.() -> Unit) = addArgument(ExpressionBuilder("all").apply(block).build())
        fun has(block: ExpressionBuilder.() -> Unit) = addArgument(ExpressionBuilder("has").apply(block).build())
        fun gte(block: ExpressionBuilder.() -> Unit) = addArgument(ExpressionBuilder(">=").apply(block).build())
        fun lt(block: ExpressionBuilder.() -> Unit) = addArgument(ExpressionBuilder("<").apply(block).build())
        fun build() = Expression(operator, arguments.toList(), null)
    }

    /** The value of this expression for a feature with these properties; null where it has none. */
    fun evaluate(properties: JsonObject?): Any? = when (operator) {
        "literal" -> literalValue
        "get" -> properties?.get(arguments[0].evaluate(properties) as String)?.let { toValue(it) }
        "has" -> properties?.has(arguments[0].evaluate(properties) as String) == true
        "all" -> arguments.all { it.evaluate(properties) == true }
        "concat" -> arguments.joinToString("") { it.evaluate(properties)?.toString() ?: "" }
        ">=", "<" -> {
            val left = arguments[0].evaluate(properties)
            val right = arguments[1].evaluate(properties)
            if (left is Number && right is Number) {
                val compared = left.toDouble().compareTo(right.toDouble())
                if (operator == ">=") compared >= 0 else compared < 0
            } else if (left is String && right is String) {
                val compared = left.compareTo(right)
                if (operator == ">=") compared >= 0 else compared < 0
            } else {
                // Operands of mixed or missing types give false here, whereas the style spec
                // requires both to be numbers or both strings and makes any other pair an
                // evaluation error.
                false
            }
        }
        else -> null
    }

    companion object {
        fun literal(value: String) = Expression("literal", emptyList(), value)
        fun literal(value: Long) = Expression("literal", emptyList(), value)
        fun literal(value: Double) = Expression("literal", emptyList(), value)
        fun literal(value: Boolean) = Expression("literal", emptyList(), value)
        fun get(key: String) = Expression("get", listOf(literal(key)), null)
        fun concat(vararg expressions: Expression) = Expression("concat", expressions.toList(), null)

        private fun toValue(element: JsonElement): Any? = when {
            element.isJsonNull -> null
            element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> element.asDouble
            element.isJsonPrimitive && element.asJsonPrimitive.isBoolean -> element.asBoolean
            element.isJsonPrimitive -> element.asString
            else -> element
        }
    }
}
