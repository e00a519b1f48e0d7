/*
 * Wraps a Health Connect client for a plugin layer. It lazily creates and caches one
 * HealthConnectClient, maps four read permissions to the aliases "steps", "distance", "exercise"
 * and "caloriesActive", and turns aggregate queries into JSON results. init or getInstance must
 * run before getGrantedPermissions or queryAggregated, because both read the cached instance and
 * quietly yield null or zero values when it is missing. isAvailable gates promptPermissions,
 * promptInstall sends the user to the store, and the activity contract is how callers request the
 * permission set.
 */
package com.syralix.plugins.healthconnect

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Client() {
    val LOG_TAG  = "hcbs.Client"
    /**
     * Stays null until getInstance succeeds, and getOrCreate failures are swallowed, so every
     * caller must tolerate a null client.
     */
    var instance: HealthConnectClient? = null
    val providerPackageName = "com.google.android.apps.healthdata"

    /**
     * setOf keeps insertion order, so indexes 0 to 3 follow the order steps, distance, exercise,
     * calories. getPermissionAlias, getPermission and isPermissionAliasGranted rely on that order,
     * and reordering these entries would mislabel every alias.
     */
    val permissionsSet: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class)
    )

    /**
     * Keys match the alias strings. queryAggregated looks up its metric here and falls back to the
     * step count for an unknown key.
     */
    val AGGREGATE_DATATYPE_MAP: Map<String, AggregateMetric<*>> = mapOf(
        "steps" to StepsRecord.COUNT_TOTAL,
        "distance" to DistanceRecord.DISTANCE_TOTAL,
        "exercise" to ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
        "caloriesActive" to ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL
    )

    fun init(context: Context?) {
        // A null context is ignored and leaves instance null.
        if (context == null) { return }
        getInstance(context)
    }
 
    fun getInstance(context: Context): HealthConnectClient? {
        // Returns the cached client so repeated calls never create a second one.
        if (instance != null) { return instance }
        try { instance = HealthConnectClient.getOrCreate(context) }
        catch (ignored: Exception) {}
        return instance
    }

    // 0 when available, 1 when unavailable, 2 when the provider needs an update
    fun isAvailable(context: Context): Int {
        // Every status other than the two listed, including the available status, maps to 0.
        return when (HealthConnectClient.getSdkStatus(context, providerPackageName)) {
            HealthConnectClient.SDK_UNAVAILABLE -> 1
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> 2
            else -> 0
        }
    }

    fun getGrantedPermissions(): Set<String>? {
        // runBlocking holds the calling thread until the permission controller answers. It returns
        // null when no instance has been created.
        return runBlocking { instance?.permissionController?.getGrantedPermissions() }
    }

    /**
     * Converts granted permission strings to aliases and skips any that are not in permissionsSet.
     * Null input gives an empty array.
     */
    fun getGrantedPermissionAliases(granted: Set<String>?): JSONArray {
        val permissions = JSONArray()
        if (granted === null) {
            return permissions
        }
        for (permission in granted) {
            val alias = getPermissionAlias(permission)
            if (alias !== null) permissions.put(alias)
        }
        return permissions
    }

    fun isPermissionAliasGranted(permissionAlias: String, granted: Set<String>?): Boolean {
        if (granted === null) {
            return false
        }
        // An unknown alias is false. A known alias is checked against the permission at its fixed
        // index in permissionsSet.
        return when (permissionAlias) {
            "steps" -> granted.contains(permissionsSet.elementAtOrNull(0))
            "distance" -> granted.contains(permissionsSet.elementAtOrNull(1))
            "exercise" -> granted.contains(permissionsSet.elementAtOrNull(2))
            "caloriesActive" -> granted.contains(permissionsSet.elementAtOrNull(3))
            else -> false
        }
    }
    
    fun isPermissionGranted(permission: String, granted: Set<String>?): Boolean {
        if (granted === null) {
            return false
        }
        return granted.contains(permission);
    }

    fun getPermissionAlias(permission: String): String? {
        // indexOf yields -1 for a permission outside the set, which falls to the else branch and
        // returns null.
        return permissionsSet.indexOf(permission).let {
            when (it) {
                0 -> "steps"
                1 -> "distance"
                2 -> "exercise"
                3 -> "caloriesActive"
                else -> null
            }
        }
    }

    fun getPermission(permissionAlias: String): String? {
        return when (permissionAlias) {
            "steps" -> permissionsSet.elementAtOrNull(0)
            "distance" -> permissionsSet.elementAtOrNull(1)
            "exercise" -> permissionsSet.elementAtOrNull(2)
            "caloriesActive" -> permissionsSet.elementAtOrNull(3)
            else -> null
        }
    }

    /**
     * Callers launch this contract with a set such as permissionsSet and receive back the subset
     * the user granted.
     */
    fun getPermissionsActivityContract(): ActivityResultContract<Set<String>, Set<String>> {
        return PermissionController.createRequestPermissionResultContract()
    }

    fun promptInstall(context: Context): Boolean {
		val url = "market://details?id=" + providerPackageName
        // The store app is tried first. Only ActivityNotFoundException falls back to the browser
        // page, and any other failure returns false.
        try {
            val marketIntent = Intent(Intent.ACTION_VIEW)

            // limits to existing installs of Google Play Store app
            marketIntent.setPackage("com.android.vending")
            marketIntent.data = Uri.parse(url)

            // asks the store to show its install overlay
            marketIntent.putExtra("overlay", true)
            if (context.packageName != null) {
                // indicates the calling application
                marketIntent.putExtra("callerId", context.packageName)
            }
            context.startActivity(marketIntent)
            return true
        } catch (e: ActivityNotFoundException) {
            return try {
                val webIntent = Intent(Intent.ACTION_VIEW)
                webIntent.data = Uri.parse("https://play.google.com/store/apps/details?id=$providerPackageName")

                context.startActivity(webIntent)
                true
            } catch (e2: Exception) {
                return false
            }
        } catch (e: Exception) {
            return false
        }
	}

    fun promptPermissions(context: Context): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(providerPackageName)
        // Opens the provider app only when the SDK status maps to 0 and the provider has a
        // launcher intent. Otherwise nothing starts and the method returns false.
        if (isAvailable(context) == 0 && intent !== null) {
            context.startActivity(intent)
            return true
        }
        return false
    }

    @Throws(JSONException::class)
    fun queryAggregated(st: Instant, et: Instant, datatype: String): JSONObject {
        var result: JSONObject
        try {
            // org.json parses the unquoted key leniently, so result starts as {"result":0} and
            // keeps 0 on every early return.
            result = JSONObject("{result:0}")

            if (st === null) {
                result.put("message", "Missing argument startDate")
                return result
            }
            if (et === null) {
                result.put("message", "Missing argument endDate")
                return result
            }
            // An empty dataType stops here with a message and result 0.
            if (datatype.count() < 1) {
                result.put("message", "Missing argument dataType")
                return result
            }

            var response: AggregationResult? = null
            try {
                var metric = AGGREGATE_DATATYPE_MAP.get(datatype)
                if (metric === null) {
                    // An unknown data type still runs a steps aggregation, but no branch below
                    // matches it, so data ends with value 0 and no unit.
                    metric = StepsRecord.COUNT_TOTAL
                }
                // With no cached instance the safe call yields null, so every value below falls
                // back to 0 while result still becomes 1.
                response = runBlocking { instance?.aggregate(
                    AggregateRequest(
                        metrics = setOf<AggregateMetric<*>>(metric),
                        timeRangeFilter = TimeRangeFilter.between(st, et)
                    )) }
            }
            catch (ex: Exception) {
                // A failed query returns result 0 with the exception message and no data.
                result.put("message", ex.message.toString())
                return result
            }

            val data = JSONObject()
            data.put("startDate", st)
            data.put("endDate", et)
            // Sets a default so that data always carries a value key, even when no branch below
            // matches.
            data.put("value", 0)

            when (datatype) {
                "steps" -> {
                    data.put("unit", "count")
                    data.put("value", (response?.get(StepsRecord.COUNT_TOTAL) ?: 0L ))
                }
                "distance" -> {
                    data.put("unit", "m")
                    // inMeters is a Double, so 1.5 km is reported as 1500.0.
                    data.put("value", (response?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters ?: 0L ))
                }
                "caloriesActive" -> {
                    data.put("unit", "kcal")
                    data.put("value", (response?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories ?: 0L ))
                }
                "exercise" -> {
                    data.put("unit", "s")
                    // Duration.seconds drops the fraction, so 90.7 seconds of exercise is reported
                    // as 90.
                    data.put("value", (response?.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.seconds ?: 0L ))
                }
            }

            result.put("result", 1)
            result.put("data", data)
        } catch (e: JSONException) {
            e.printStackTrace()
            // Any failure in the outer block replaces result with an empty object, so the caller
            // sees no result key at all rather than 0.
            result = JSONObject()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            result = JSONObject()
        } catch (e: ExecutionException) {
            e.printStackTrace()
            result = JSONObject()
        } catch (e: Exception) {
            e.printStackTrace()
            result = JSONObject()
        }

        return result
    }

    fun disconnect(): Boolean {
        // Holds no connection state to release and only reports true.
        return true
    }
}
