// Stand-in for Health Connect's TimeRangeFilter: a record falls in the range when it starts and
// ends within it.
package androidx.health.connect.client.time

import androidx.health.connect.client.records.Record
import java.time.Instant

class TimeRangeFilter private constructor(private val startTime: Instant, private val endTime: Instant) {

    internal fun contains(record: Record): Boolean =
        !record.startTime.isBefore(startTime) && !record.endTime.isAfter(endTime)

    companion object {
        // No check that the start comes before the end, which the library enforces.
        fun between(startTime: Instant, endTime: Instant) = TimeRangeFilter(startTime, endTime)
    }
}
