// Stand-in for the Mapbox Maps SDK v10 expression DSL, not a renderer: only the members the app calls.
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression

fun all(block: Expression.ExpressionBuilder.() -> Unit): Expression =
    Expression.ExpressionBuilder("all").apply(block).build()

fun get(key: String): Expression = Expression.get(key)

fun literal(value: String): Expression = Expression.literal(value)

fun literal(value: Long): Expression = Expression.literal(value)

fun literal(value: Double): Expression = Expression.literal(value)
