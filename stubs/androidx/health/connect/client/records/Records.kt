// Stand-in for Health Connect's record types: what each one measures over its time span, and the
// aggregate metric that sums it.
package androidx.health.connect.client.records

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import java.time.Duration
import java.time.Instant

interface Record {
    val startTime: Instant
    val endTime: Instant
}

/**
 * No checks here; the library requires the start to come before the end and a count of at least
 * one.
 */
class StepsRecord(override val startTime: Instant, override val endTime: Instant, val count: Long) : Record {
    companion object {
        /**
         * Gives 0 when there are no records; the library's result then gives null for the metric.
         */
        @JvmField
        val COUNT_TOTAL = AggregateMetric { records -> records.filterIsInstance<StepsRecord>().sumOf { it.count } }
    }
}

class DistanceRecord(override val startTime: Instant, override val endTime: Instant, val distance: Length) : Record {
    companion object {
        @JvmField
        val DISTANCE_TOTAL = AggregateMetric { records ->
            Length.meters(records.filterIsInstance<DistanceRecord>().sumOf { it.distance.inMeters })
        }
    }
}

class ExerciseSessionRecord(override val startTime: Instant, override val endTime: Instant) : Record {
    companion object {
        @JvmField
        val EXERCISE_DURATION_TOTAL = AggregateMetric { records ->
            records.filterIsInstance<ExerciseSessionRecord>()
                .fold(Duration.ZERO) { total, it -> total + Duration.between(it.startTime, it.endTime) }
        }
    }
}

class ActiveCaloriesBurnedRecord(override val startTime: Instant, override val endTime: Instant, val energy: Energy) : Record {
    companion object {
        @JvmField
        val ACTIVE_CALORIES_TOTAL = AggregateMetric { records ->
            Energy.kilocalories(records.filterIsInstance<ActiveCaloriesBurnedRecord>().sumOf { it.energy.inKilocalories })
        }
    }
}
