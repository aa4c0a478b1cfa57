/*
 * Builds a fixed Rate sample with four block chains laid end to end from the current time, plus
 * one shortcut and a New York timezone. One mutable date is threaded through every block. Each
 * block formats its start from date, formats its end from an offset of date, and then moves date
 * to that end. The resulting times therefore depend only on the order of the blocks within and
 * across the chains.
 */
package io.parking.core.data.rate

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

class MockRateRepository() {

    /**
     * Traced from now: Free runs now to now+2h, $5 to now+2d2h, the variable block to now+2d3h,
     * and the two $10 chains to now+2d9h and now+2d15h. The closed block ends at now+2d15h1m and
     * the undefined block at now+2d16h1m.
     */
    private fun getMockRateData(): Rate {
        // Each block starts where the previous one ends.
        var date = OffsetDateTime.now()
        // The ISO offset format keeps the UTC offset in every start and end string, not just the
        // local date and time.
        val isoFormat = DateTimeFormatter.ISO_OFFSET_DATE_TIME

        // currentTime below calls now() a second time, so it can be slightly later than the first
        // block's start.
        return Rate(
            chains = listOf(
                Rate.BlockChain(
                    limit = 7f,
                    type = "standard",
                    blocks = listOf(
                        Rate.Block(
                            description = "Free",
                            name = "Free",
                            type = "free",
                            amount = 0f,
                            start = date.format(isoFormat),
                            end = date.plusHours(2).format(isoFormat).also {
                                // This also runs only after the end string has been built, so end
                                // uses the old date plus 2h. Named arguments are evaluated in
                                // call-site order, so start must stay above end to read the date
                                // before it moves.
                                date = date.plusHours(2)
                            }
                        ),
                        Rate.Block(
                            description = "$5",
                            name = "$5",
                            type = "flat",
                            amount = 5.0f,
                            start = date.format(isoFormat),
                            end = date.plusDays(2).format(isoFormat)
                                .also {
                                    // plusDays on an OffsetDateTime keeps the same offset, so this
                                    // step is exactly 48 hours.
                                    date = date.plusDays(2)
                                }
                        ),
                        Rate.Block(
                            description = "$2",
                            name = "$2",
                            minutes = 15,
                            type = "variable",
                            amount = .5f,
                            start = date.format(isoFormat),
                            end = date.plusHours(1).format(isoFormat)
                                .also {
                                    date = date.plusHours(1)
                                }
                        )
                    )
                ),
                Rate.BlockChain(
                    type = "standard",
                    blocks = listOf(
                        Rate.Block(
                            description = "$10",
                            name = "$10",
                            type = "flat",
                            amount = 10.0f,
                            start = date.format(isoFormat),
                            end = date.plusHours(6).format(isoFormat)
                                .also {
                                    // This chain has the same content as the next one, but it
                                    // covers now+2d3h to now+2d9h, and the next picks up at
                                    // now+2d9h.
                                    date = date.plusHours(6)
                                }
                        )
                    )
                ),
                Rate.BlockChain(
                    type = "standard",
                    blocks = listOf(
                        Rate.Block(
                            description = "$10",
                            name = "$10",
                            type = "flat",
                            amount = 10.0f,
                            start = date.format(isoFormat),
                            end = date.plusHours(6).format(isoFormat)
                                .also {
                                    date = date.plusHours(6)
                                }
                        )
                    )
                ),
                Rate.BlockChain(
                    type = "standard",
                    blocks = listOf(
                        Rate.Block(
                            description = "Check Signage",
                            name = "Check Signage",
                            type = "closed",
                            start = date.format(isoFormat),
                            end = date.plusMinutes(1).format(isoFormat)
                                .also {
                                    // The closed block lasts one minute, so the undefined block
                                    // after it starts one minute later.
                                    date = date.plusMinutes(1)
                                }
                        ),
                        Rate.Block(
                            description = "Check Signage",
                            name = "Check Signage",
                            type = "undefined",
                            start = date.format(isoFormat),
                            end = date.plusHours(1).format(isoFormat)
                                .also {
                                    date = date.plusHours(1)
                                }
                        )
                    )
                )
            ),

            shortcuts = listOf(Rate.Shortcut(
                name = "Test shortcut",
                display = "1h3m",
                key = "1h3m",
                amount = 63,
                cents = 1f
            )),

            timezone = "America/New_York",
            currentTime = OffsetDateTime.now(),
            minDuration = 0L,
            maxDuration = 3900L

        )
    }




}
