// Stand-in for Health Connect's PermissionController: granted are the health permissions that the
// app holds; the request goes to the provider's permission screen, which answers with the granted
// ones.
package androidx.health.connect.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract

class PermissionController internal constructor(private val context: Context) {

    suspend fun getGrantedPermissions(): Set<String> {
        // Taken from the health permissions that the manifest requests and the app holds; the
        // library asks Health Connect instead.
        val requested = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: return emptySet()
        return requested.filter {
            it.startsWith("android.permission.health.") &&
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }.toSet()
    }

    companion object {
        const val ACTION_REQUEST_PERMISSIONS = "androidx.health.ACTION_REQUEST_PERMISSIONS"
        const val EXTRA_REQUESTED_PERMISSIONS = "androidx.health.EXTRA_REQUESTED_PERMISSIONS"
        const val EXTRA_GRANTED_PERMISSIONS = "androidx.health.EXTRA_GRANTED_PERMISSIONS"

        @JvmStatic
        fun createRequestPermissionResultContract(): ActivityResultContract<Set<String>, Set<String>> =
            object : ActivityResultContract<Set<String>, Set<String>>() {
                override fun createIntent(context: Context, input: Set<String>): Intent =
                    Intent(ACTION_REQUEST_PERMISSIONS)
                        .setPackage(HealthConnectClient.DEFAULT_PROVIDER_PACKAGE_NAME)
                        .putStringArrayListExtra(EXTRA_REQUESTED_PERMISSIONS, ArrayList(input))

                override fun parseResult(resultCode: Int, intent: Intent?): Set<String> =
                    if (resultCode != Activity.RESULT_OK) emptySet()
                    else intent?.getStringArrayListExtra(EXTRA_GRANTED_PERMISSIONS)?.toSet() ?: emptySet()
            }
    }
}
