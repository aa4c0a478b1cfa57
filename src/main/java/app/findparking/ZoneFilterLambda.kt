/*
 * Appends three conditions to an expression builder: the feature has "point_count", point_count is
 * at least zoneId, and point_count is below zones[index], which throws if index is outside the
 * list.
 */
package app.findparking

import com.mapbox.maps.extension.style.expressions.generated.Expression

internal class ZoneFilterLambda(
    private val zoneId: Long,
    private val zones: List<Long>,
    private val index: Int,
) : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        builder.has { literal("point_count") }
        builder.gte {
            get("point_count")
            literal(zoneId)
        }
        builder.lt {
            get("point_count")
            literal(zones[index])
        }
    }
}
