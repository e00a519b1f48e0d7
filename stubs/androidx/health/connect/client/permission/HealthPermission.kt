// Stand-in for Health Connect's HealthPermission: the read permission of each record type.
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import kotlin.reflect.KClass

class HealthPermission private constructor() {
    companion object {
        /**
         * Knows four record types only; the library maps every record type it defines.
         */
        fun getReadPermission(recordType: KClass<out Record>): String = "android.permission.health.READ_" + when (recordType) {
            StepsRecord::class -> "STEPS"
            DistanceRecord::class -> "DISTANCE"
            ExerciseSessionRecord::class -> "EXERCISE"
            ActiveCaloriesBurnedRecord::class -> "ACTIVE_CALORIES_BURNED"
            else -> throw IllegalArgumentException("No read permission for $recordType")
        }
    }
}
