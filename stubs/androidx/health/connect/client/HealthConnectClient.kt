// Stand-in for the Health Connect client library and the provider app behind it. Status comes
// from whether the provider package is installed, and at which version; the provider's data is an
// in-memory record store per application.
package androidx.health.connect.client

import android.content.Context
import android.content.pm.PackageManager
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateRequest
import java.util.WeakHashMap

class HealthConnectClient private constructor(context: Context) {

    private val records: MutableList<Record> =
        synchronized(STORES) { STORES.getOrPut(context.applicationContext) { mutableListOf() } }

    val permissionController: PermissionController = PermissionController(context.applicationContext)

    /**
     * Does not suspend and returns nothing; the library's insertRecords suspends and returns the
     * new record IDs.
     */
    fun insertRecords(records: List<Record>) {
        synchronized(this.records) { this.records.addAll(records) }
    }

    suspend fun aggregate(request: AggregateRequest): AggregationResult {
        val inRange = synchronized(records) { records.filter { request.timeRangeFilter.contains(it) } }
        return AggregationResult(request.metrics.associateWith { it.aggregate(inRange) })
    }

    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
        const val SDK_AVAILABLE = 3
        const val DEFAULT_PROVIDER_PACKAGE_NAME = "com.google.android.apps.healthdata"
        /** The lowest provider version that this client works with. */
        const val PROVIDER_MIN_VERSION_CODE = 35000L

        private val STORES = WeakHashMap<Context, MutableList<Record>>()

        @JvmStatic
        fun getSdkStatus(context: Context, providerPackageName: String): Int {
            val info = try {
                context.packageManager.getPackageInfo(providerPackageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                return SDK_UNAVAILABLE
            }
            return if (info.longVersionCode < PROVIDER_MIN_VERSION_CODE) SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED else SDK_AVAILABLE
        }

        @JvmStatic
        fun getOrCreate(context: Context): HealthConnectClient {
            check(getSdkStatus(context, DEFAULT_PROVIDER_PACKAGE_NAME) == SDK_AVAILABLE) { "Health Connect is not available" }
            return HealthConnectClient(context)
        }
    }
}
