package app.zone

import io.parking.core.data.zone.Zone

/**
 * Represent a [Zone] with a stateful flag modeling a selected state
 */
class ZoneSelection(val zone: Zone,
                    var isSelected: Boolean)
