/*
 * Exposes Health Connect reading and syncing to the web layer as a Capacitor plugin, passing most
 * work to a Utils instance that holds the client, the stored settings and the background worker.
 * load() prepares Utils, registers the permission launcher and, if sync is live, switches on sync
 * on resume or in the background; shouldHandleOnResume carries the resume choice between load, the
 * auto-sync methods, disconnect and handleOnResume. Permission states come from the client's
 * granted set combined with denials remembered in the PluginPermStates preferences.
 * requestPermissions saves the call and launches the client's contract, and the result callback
 * writes the preferences before answering that saved call. syncDays binds to SyncService to attach
 * a response callable, then starts the service in the foreground.
 */
package com.syralix.plugins.healthconnect

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder
import android.util.Log
import android.webkit.CookieManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Each alias covers exactly one read permission, and the alias names become the keys of the state
 * maps that getPermissionStates builds and requestPermissions resolves with.
 */
@CapacitorPlugin(
    name = "WSHealthConnect",
    permissions = [
        Permission(
            alias = "steps",
            strings = ["android.permission.health.READ_STEPS"]
        ),
        Permission(
            alias = "exercise",
            strings = ["android.permission.health.READ_EXERCISE"]
        ),
        Permission(
            alias = "distance",
            strings = ["android.permission.health.READ_DISTANCE"]
        ),
        Permission(
            alias = "caloriesActive",
            strings = ["android.permission.health.READ_ACTIVE_CALORIES_BURNED"]
        )
    ]
)
class WSHealthConnectPlugin : Plugin() {
    /**
     * Only one permission request is tracked at a time: a newer request rejects the call saved
     * under this id, and the result callback clears it once the call has been answered.
     */
    var lastPermissionCallbackId: String? = null

    private var permissionResultLauncher: ActivityResultLauncher<Set<String>>? = null

    /**
     * The preferences file is shared by clearPermissions, getPermissionStates and
     * validatePermissions. Its keys are permission strings and its values are PermissionState
     * names, written only as DENIED.
     */
    private val PERMISSION_PREFS_NAME = "PluginPermStates"
    /**
     * Holds the most recent sync connection; unbindConnection clears it only when the connection
     * it unbinds is this same object.
     */
    var mConnection: ServiceConnection? = null

    private val utils: Utils = Utils.newInstance()

    /**
     * @inheritdoc
     *
     * called when startup
     */
    override fun load() {
        utils.initContext(context)
        // The permission launcher is registered here, once. If the client has no contract or
        // initialisation throws, permissionResultLauncher stays null and requestPermissions
        // rejects.
        initializeActivityLaunchersCustom()
        utils.initSettings()
        // When sync is not live, load returns here, so neither resume sync nor the worker is
        // switched on, although the client and the launcher are already set up.
        val syncSettings = utils.settings.getItem("sync")

        if (!utils.isSyncLive(syncSettings)) {
            return
        }

        // onopen
        if (utils.isSyncAutoOnopen(syncSettings)) {
            shouldHandleOnResume = true
        }

        // onbackground
        if (utils.isSyncAutoInbackground(syncSettings)) {
            utils.setWorker()
        }
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        try {
            utils.initClient()

            // The client's status code is passed through as is. Only the value 2 has a further
            // effect: the stored permission states are cleared and the response reports that.
            val unavailable = utils.client.isAvailable(context)
            val ret = JSObject()
            ret.put("unavailable", unavailable)
            if (unavailable == 2) {
                this.clearPermissions()
                ret.put("clearedpermissions", true)
            }
            call.resolve(ret)
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun promptInstall(call: PluginCall) {
        try {
            utils.initClient()
            // The client's boolean result reaches JS as 1 or 0, and promptPermissions and
            // disconnect use the same mapping.
            val ret = utils.client.promptInstall(context)

            if (ret) {
                val jsRet = JSObject()
                jsRet.put("value", 1)
                call.resolve(jsRet)
            } else {
                val jsRet = JSObject()
                jsRet.put("value", 0)
                call.resolve(jsRet)
            }
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    /**
     * Launch dialog to prompt for Health Connect permissions.
     */
    @PluginMethod
    fun promptPermissions(call: PluginCall) {
        try {
            utils.initClient()
            val ret = utils.client.promptPermissions(context)

            if (ret) {
                val jsRet = JSObject()
                jsRet.put("value", 1)
                call.resolve(jsRet)
            } else {
                val jsRet = JSObject()
                jsRet.put("value", 0)
                call.resolve(jsRet)
            }
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    /**
     * Removes the stored states of all declared permissions
     */
    fun clearPermissions() {
        // Removes only stored entries for permission strings declared in the annotation, so
        // afterwards getPermissionStates reports any permission the client has not granted as
        // PROMPT instead of DENIED.
        val permissionPrefs = context.getSharedPreferences(
            PERMISSION_PREFS_NAME, Context.MODE_PRIVATE
        )

        val annotation = pluginHandle.pluginAnnotation
        for (permission in annotation!!.permissions) {
            for (perm in permission.strings) {
                val currentStatus = permissionPrefs.getString(perm, null)
                if (currentStatus != null) {
                    val editor = permissionPrefs.edit()
                    editor.remove(perm)
                    editor.apply()
                }
            }
        }
    }

    /**
     * Method to sync historicalData given days
     */
    @PluginMethod
    fun syncDays(call: PluginCall) {
        try {
            // When days is missing the service receives the string "[]". Any other array is passed
            // as its JSON text, not as separate extras.
            val days: JSONArray = call.getArray("days", null) ?: JSONArray()

            try {
                val intent = Intent(this.context, SyncService::class.java)
                intent.setAction(SyncService.ACTION_SYNC_DAYS)
                intent.putExtra("days", days.toString())
                // The binding exists only to attach the callable that resolves this call with the
                // sync response. Each connection unbinds itself right after, and the call stays
                // pending until the service invokes the callable. A callable still waiting from an
                // earlier call is chained, so that call is answered too.
                mConnection = object : ServiceConnection {
                    override fun onServiceConnected(p0: ComponentName, iBinder: IBinder) {
                        val binder: SyncService.LocalBinder = iBinder as SyncService.LocalBinder
                        val pending = binder.getInstance().callable

                        // The new callable first passes the response to any callable left pending,
                        // then resolves this call, and returns the response unchanged so it can be
                        // chained again.
                        binder.getInstance().callable = CallableArg { response ->
                            pending?.call(response)
                            val ret = JSObject()
                            ret.put("value", response)
                            call.resolve(ret)
                            response
                        }
                        unbindConnection(this)
                    }

                    override fun onServiceDisconnected(p0: ComponentName) {
                    }
                }

                // The bind comes before the foreground start so the callable can be attached.
                // BIND_AUTO_CREATE lets the bind create the service if it is not running yet.
                context.bindService(intent, mConnection!!, Context.BIND_AUTO_CREATE)

                context.startForegroundService(intent)

            } catch (e: Exception) {
                // Failing to bind or start the service resolves with value 0 instead of rejecting.
                // Only an error while reading the arguments reaches the outer catch and rejects.
                Log.d("hcbs.plugin", "syncdays error." + e.message)
                val ret = JSObject()
                ret.put("value", 0)
                call.resolve(ret)

                unbindConnection()
            }
        } catch (e: Exception) {
            e.printStackTrace()

            call.reject(e.message)
        }
    }

    /**
     * With no argument it unbinds whatever mConnection holds. onServiceConnected passes its own
     * connection instead.
     */
    fun unbindConnection(connection: ServiceConnection? = mConnection) {
        try {
            // mConnection is nulled after unbinding it, so a repeated call does nothing. A failed
            // unbind is only logged.
            if (connection != null) {
                context.unbindService(connection)
                // The identity check keeps a newer connection already stored in mConnection from
                // being cleared when an older connection unbinds itself.
                if (mConnection === connection) mConnection = null
            }
        } catch (ex: Exception) {
            Log.d("hcbs.plugin", String.format("failed unbinding connection %s", ex.message))
        }
    }

    @PluginMethod
    fun enableAutoSyncs(call: PluginCall) {
        try {
            val autoSyncs: JSONArray = call.getArray("autoSyncs", null) ?: JSONArray()

            // all
            if (autoSyncs.length() == 0) {
                // add all
                autoSyncs.put("all")
            }

            // Every entry starts at 0 and rises to 1 only when its action succeeds. Unknown names
            // stay 0, and an empty array counts as ["all"]. For example ["onopen"] resolves
            // {"onopen":1}, while ["all"] turns on resume sync too, but reports 1 only if
            // setWorker returns true.
            val ret = JSObject()
            for (i in 0..<autoSyncs.length()) {
                val autoSync = autoSyncs.getString(i)

                ret.put(autoSync, 0)

                // in background
                if (autoSync == "inbackground" || autoSync == "all") {
                    // setWorker's boolean decides the reported value for inbackground and all.
                    if (utils.setWorker()) {
                        ret.put(autoSync, 1)
                    }
                }

                // onopen
                if (autoSync == "onopen" || autoSync == "all") {
                    this.shouldHandleOnResume = true
                    if (autoSync != "all") {
                        ret.put(autoSync, 1)
                    }
                }
            }

            call.resolve(ret)
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    @PluginMethod
    fun disableAutoSyncs(call: PluginCall) {
        try {
            val autoSyncs: JSONArray = call.getArray("autoSyncs", null) ?: JSONArray()

            // all
            if (autoSyncs.length() == 0) {
                // add all
                autoSyncs.put("all")
            }

            // Works like enableAutoSyncs in reverse: ["all"] reports 1 only if unsetWorker returns
            // true, even though resume sync is always turned off for it.
            val ret = JSObject()
            for (i in 0..<autoSyncs.length()) {
                val autoSync = autoSyncs.getString(i)

                ret.put(autoSync, 0)

                // in background
                if (autoSync == "inbackground" || autoSync == "all") {
                    if (utils.unsetWorker()) {
                        ret.put(autoSync, 1)
                    }
                }

                // onopen
                if (autoSync == "onopen" || autoSync == "all") {
                    this.shouldHandleOnResume = false
                    if (autoSync != "all") {
                        ret.put(autoSync, 1)
                    }
                }
            }

            call.resolve(ret)
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    /**
     * Stops the automatic syncs and disconnects the client
     */
    @PluginMethod
    fun disconnect(call: PluginCall) {
        try {
            // If initClient throws, nothing is stopped. Once it succeeds, the worker and resume
            // sync are stopped before the client disconnects, so they stay off even when
            // disconnect returns false.
            utils.initClient()
            utils.unsetWorker()
            this.shouldHandleOnResume = false
            val ret = utils.client.disconnect()

            if (ret) {
                val jsRet = JSObject()
                jsRet.put("value", 1)
                call.resolve(jsRet)
            } else {
                val jsRet = JSObject()
                jsRet.put("value", 0)
                call.resolve(jsRet)
            }
        } catch (e: Exception) {
            call.reject(e.message)
        }
    }

    /**
     * flush cookies
     */
    @PluginMethod
    fun flush(call: PluginCall) {
        flushCall()
        call.resolve()
    }

    private fun flushCall() {
        // Writes the WebView's in-memory cookies to persistent storage.
        CookieManager.getInstance().flush()
    }

    /**
     * Read only by handleOnResume. Nothing writes it to storage, so each launch relies on load to
     * set it again from the sync settings.
     */
    private var shouldHandleOnResume: Boolean = false

    /**
     * @inheritdoc
     */
    override fun handleOnResume() {
        if (!shouldHandleOnResume) {
            return
        }

        // Starts SyncService for an on-open sync on each resume while the flag is set.
        SyncService.startService(context, SyncService.ACTION_ONOPEN_SYNC)
    }

    /**
     * Builds a state map keyed by alias when one is declared, otherwise by permission string. A
     * key's entry is overwritten only while it is absent or GRANTED, so one non-granted string
     * makes the whole key non-granted. For example, if the client has not granted the alias and
     * one string is stored as DENIED while another has no entry, the alias gets DENIED or PROMPT
     * from whichever string comes last.
     */
    override fun getPermissionStates(): Map<String, PermissionState> {
        val grantedPermissions: Set<String>? =
            utils.client.getGrantedPermissions()

        val permissionsResultMap: MutableMap<String, PermissionState> =
            HashMap()

        val annotation = pluginHandle.pluginAnnotation
        for (aliasDecl in annotation!!.permissions) {
            val isAlias: Boolean

            // An alias declared with no strings, or with a single empty one, is granted without
            // asking the client. An alias that is itself empty gives no key.
            if (aliasDecl.strings.isEmpty() ||
                (aliasDecl.strings.size == 1 && aliasDecl.strings[0].isEmpty())
            ) {
                // If a permission alias has no permission associated with it,
                // it is automatically marked as granted
                val lookupKey = aliasDecl.alias
                if (lookupKey.isEmpty()) {
                    continue
                }
                if (permissionsResultMap[lookupKey] == null) {
                    permissionsResultMap[lookupKey] = PermissionState.GRANTED
                }
                continue
            } else {
                // Use the alias as lookup key when one is declared,
                // otherwise fall back to the permission string
                isAlias = aliasDecl.alias.isNotEmpty()
            }

            for (perm in aliasDecl.strings) {
                var lookupKey = perm
                if (isAlias) {
                    lookupKey = aliasDecl.alias
                }
                val status: PermissionState
                // The grant check uses the lookup key, which is the alias whenever one is
                // declared, while the preferences lookup below always uses the single permission
                // string.
                if (utils.client.isPermissionAliasGranted(
                        lookupKey, grantedPermissions
                    )
                ) {
                    status = PermissionState.GRANTED
                } else {
                    // Look in sharedpreferences to see what we know about it
                    val permissionPrefs: SharedPreferences =
                        context.getSharedPreferences(
                            PERMISSION_PREFS_NAME, Context.MODE_PRIVATE
                        )
                    // A stored entry is a denial recorded by validatePermissions. With no entry
                    // the permission counts as never asked, which is PROMPT.
                    val currentStatus: String? = permissionPrefs.getString(perm, null)
                    if (currentStatus != null) {
                        status = PermissionState.byState(currentStatus)
                    } else {
                        status = PermissionState.PROMPT
                    }
                }
                val curr_status = permissionsResultMap[lookupKey]
                if (curr_status == null || curr_status == PermissionState.GRANTED) {
                    permissionsResultMap[lookupKey] = status
                }
            }
        }
        return permissionsResultMap
    }

    /**
     * Custom method to initialize activity launchers
     */
    fun initializeActivityLaunchersCustom() {
        try {
            // Exceptions here are swallowed, which leaves permissionResultLauncher null.
            utils.initClient()

            val contract: ActivityResultContract<Set<String>, Set<String>>? =
                utils.client?.getPermissionsActivityContract()

            if (contract == null) {
                return
            }

            // Registration must happen during load, which is why this runs there and nowhere else.
            // The result callback runs in a coroutine on Dispatchers.Default, so
            // triggerPermissionCallbackWrapper runs off the main thread.
            permissionResultLauncher = this.bridge.registerForActivityResult(
                contract
            ) { granted ->
                CoroutineScope(Dispatchers.Default).launch {
                    triggerPermissionCallbackWrapper(granted)
                }
            }
        } catch (_: Exception) {
        }
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall?) {
        // permissionStates calls getPermissionStates, so the client's granted set and the stored
        // denials are read fresh on each request.
        val permissionsResultMap: Map<String, PermissionState> = permissionStates
        val androidPermissionsRequest: MutableSet<String> = LinkedHashSet()

        if (permissionsResultMap.size == 0) {
            // No permissions array defined in plugin, let's assume it is all granted
            if (call != null) {
                call.resolve()
            }

            return
        }

        // make a list for permissions to ask for from health connect app
        for ((key, value) in permissionsResultMap) {
            // Only PROMPT keys are requested. A key stored as DENIED is never asked again until
            // its entry is cleared, and keys the client cannot map to a permission are skipped.
            if (value == PermissionState.PROMPT) {
                val perm: String? = utils.client.getPermission(key)
                if (perm != null) {
                    androidPermissionsRequest.add(perm)
                }
            }
        }

        // When every key is granted, denied or unmappable, the call resolves at once with the
        // state of each key and no dialog is shown.
        if (androidPermissionsRequest.size == 0) {
            // Nothing left to prompt for, resolve with the current states
            val responseGeneral = JSObject()
            for ((key, value) in permissionsResultMap) {
                responseGeneral.put(key, value)
            }

            if (call != null) {
                call.resolve(responseGeneral)
            }

            return
        }

        // Without a launcher nothing can ask Health Connect, so the call is rejected, not saved.
        if (permissionResultLauncher == null) {
            call?.reject("Permission launcher not registered")
            return
        }

        // A request still waiting from an earlier call is rejected as Interrupted and released, so
        // only the newest call gets the result.
        if (lastPermissionCallbackId != null) {
            val savedCall: PluginCall? = this.bridge.getSavedCall(this.lastPermissionCallbackId!!)
            if (savedCall != null) {
                // there was already a pending permission callback
                // mark saved call as rejected
                savedCall.reject("Interrupted")
            }
            bridge.releaseCall(savedCall)
        }

        // The call is saved and its id recorded before launching, because the result callback
        // finds the call only through this id.
        this.lastPermissionCallbackId = call?.callbackId
        bridge.saveCall(call)
        permissionResultLauncher?.launch(androidPermissionsRequest)
    }

    /**
     * Result of the permission request, call back to JS with current permissions
     *
     * @param grantedPermissions The permissions that were granted
     */
    private fun triggerPermissionCallbackWrapper(
        grantedPermissions: Set<String>
    ) {
        // Without a recorded id, or if the saved call is gone, the result is dropped and no
        // preferences change.
        if (lastPermissionCallbackId != null) {
            val savedCall: PluginCall? = this.bridge.getSavedCall(
                this.lastPermissionCallbackId!!
            )
            if (savedCall == null) {
                return
            }

            val annotation = pluginHandle.pluginAnnotation
            val autoGrantPerms: MutableMap<String, Boolean> =
                LinkedHashMap()
            // The client's requested permissions are mapped to the annotation's permission strings
            // through their alias, so the grant result is stored under the same keys that
            // getPermissionStates reads from preferences.
            for (requestedPermission: String in utils.client.permissionsSet) {
                val granted: Boolean =
                    utils.client.isPermissionGranted(requestedPermission, grantedPermissions)
                var requestedPermissionAlias: String? =
                    utils.client.getPermissionAlias(requestedPermission)
                for (aliasDecl in annotation!!.permissions) {
                    if (aliasDecl.alias == requestedPermissionAlias) {
                        for (perm in aliasDecl.strings) {
                            autoGrantPerms[perm] = granted
                        }
                    }
                }
            }

            // validatePermissions updates the preferences and then returns true, so
            // checkPermissions answers the saved call with states recomputed from the client and
            // the entries just written.
            if (validatePermissions(this, savedCall, autoGrantPerms)) {
                try {
                    checkPermissions(savedCall)
                } catch (ex: IllegalAccessException) {
                    ex.printStackTrace()
                } catch (ex: InvocationTargetException) {
                    ex.printStackTrace()
                }
            }

            // The call is released and the id cleared even when checkPermissions throws, so a
            // later request does not reject a call that has already ended.
            bridge.releaseCall(savedCall)
            lastPermissionCallbackId = null
        }
    }

    fun validatePermissions(
        plugin: Plugin?, savedCall: PluginCall,
        permissions: Map<String, Boolean>
    ): Boolean {
        // A grant removes a stored denial, while a refusal records DENIED, which removes that
        // permission from later requestPermissions prompts until it is granted or cleared.
        val permissionPrefs: SharedPreferences =
            getContext().getSharedPreferences(PERMISSION_PREFS_NAME, Context.MODE_PRIVATE)
        for ((key, value) in permissions) {
            if (value) {
                // If the user has granted a permission, clear it from prefs so we can ask again
                val currentStatus: String? = permissionPrefs.getString(key, null)
                if (currentStatus != null) {
                    val editor = permissionPrefs.edit()
                    editor.remove(key)
                    editor.apply()
                }
            } else {
                // Otherwise we permanently keep track of the fact that they denied the request the first time
                // After that, we won't prompt the user again, anyway the permission will be denied by Android
                val editor = permissionPrefs.edit()
                editor.putString(key, PermissionState.DENIED.toString())
                editor.apply()
            }
        }

        return true
    }
}
