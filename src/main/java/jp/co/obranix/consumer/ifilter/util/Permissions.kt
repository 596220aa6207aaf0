/*
 * Works out which runtime permissions the app still needs, based on the FeatureFlags device class
 * (legacy, modern, or neither) and the API level. Every check goes through hasPermission, which
 * treats some permissions as granted on privileged builds. getRequiredPermissions stores a
 * "nothing needed" result in noRequestNeeded; once that is set, later calls return null straight
 * away. openAppSettings opens the system app-details screen and, on modern devices, reuses
 * getRequiredPermissions(true) to tell the user what is still missing.
 */
package jp.co.obranix.consumer.ifilter.util

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.core.AppContext
import flags.FeatureFlags
import jp.co.obranix.consumer.ifilter.R

object Permissions {
    @JvmStatic
    fun hasPermission(permission: String): Boolean {
        // On privileged builds, READ_PHONE_STATE counts as granted when
        // READ_PRIVILEGED_PHONE_STATE is held, and WRITE_EXTERNAL_STORAGE counts as granted on API
        // 33 and above.
        if (FeatureFlags.isPrivileged()) {
            if (Manifest.permission.READ_PHONE_STATE == permission &&
                    ContextCompat.checkSelfPermission(AppContext.context,
                        "android.permission.READ_PRIVILEGED_PHONE_STATE") ==
                    PackageManager.PERMISSION_GRANTED) return true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    Manifest.permission.WRITE_EXTERNAL_STORAGE == permission) return true
        }
        // On S and above the platform check is called directly; below that ContextCompat is used.
        // Both compare against PERMISSION_GRANTED.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    AppContext.context.checkSelfPermission(permission) ==
                        PackageManager.PERMISSION_GRANTED else
                    ContextCompat.checkSelfPermission(AppContext.context, permission) ==
                        PackageManager.PERMISSION_GRANTED
    }

    /**
     * wanted[0] asks for the camera and wanted[1] for the microphone, so a non-null array needs at
     * least two elements. Hardware the device lacks is skipped, and null is returned rather than
     * an empty array; for example [true, false] with a camera present but not granted gives just
     * CAMERA.
     */
    @JvmStatic
    fun getMissingMediaPermissions(wanted: BooleanArray?): Array<String>? {
        if (wanted == null) return null // nothing requested
        val pm: PackageManager = AppContext.context.packageManager
        val list = ArrayList<String>(2)
        if (wanted[0] && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                !hasPermission(Manifest.permission.CAMERA)) list.add(Manifest.permission.CAMERA)
        if (wanted[1] && pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) &&
                !hasPermission(Manifest.permission.RECORD_AUDIO)) list.add(Manifest.permission.RECORD_AUDIO)

        return if (list.isNotEmpty()) list.toTypedArray() else null
    }

    /**
     * Once true it is never reset, so a permission revoked later is not picked up again by
     * getRequiredPermissions.
     */
    private var noRequestNeeded = false
    @JvmStatic
    fun getRequiredPermissions(monitoring: Boolean): Array<String>? {
        // legacy and modern devices have different permission requirements.
        if (noRequestNeeded) return null
        // The legacy branch ignores monitoring; it asks for READ_PHONE_STATE, storage and
        // notifications only, each depending on the API level.
        if (FeatureFlags.isLegacyDevice()) {
            val list = ArrayList<String>(2)

            var sdk = Build.VERSION.SDK_INT
            if (sdk < Build.VERSION_CODES.Q) {
                if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.context)
                    // READ_PHONE_STATE is wanted only when no device_name_hint is stored and the
                    // device reports telephony.
                    val name = prefs.getString("device_name_hint", "")!!
                    if (name.isEmpty() && AppContext.context.packageManager
                            .hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) list.add(
                        Manifest.permission.READ_PHONE_STATE)
                }
            }
            if (sdk < Build.VERSION_CODES.R) {
                 if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (sdk >= Build.VERSION_CODES.TIRAMISU) if (!hasPermission(Manifest.permission.POST_NOTIFICATIONS))
                list.add(Manifest.permission.POST_NOTIFICATIONS)
            // Only this branch and the blocking case of the last branch set the cache; the middle
            // branch never does.
            if (list.isEmpty()) {
                noRequestNeeded = true
                return null
            }
            return list.toTypedArray()
        } else if (!FeatureFlags.isModernDevice()) {
            // For devices that are neither legacy nor modern, READ_PHONE_STATE is always checked,
            // and the call-related permissions only while blocking is enabled and not paused.
            val list = ArrayList<String>(8)
            if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) list.add(
                Manifest.permission.READ_PHONE_STATE)
            if (AppUtil.isBlockingEnabled() && !AppUtil.isBlockingPaused()) {
                val sdk = Build.VERSION.SDK_INT
                // Q and above need READ_CALL_LOG where older releases need PROCESS_OUTGOING_CALLS.
                if (sdk >= Build.VERSION_CODES.Q) {
                    if (!hasPermission(Manifest.permission.READ_CALL_LOG))
                        list.add(Manifest.permission.READ_CALL_LOG)
                } else {
                    if (!hasPermission(Manifest.permission.PROCESS_OUTGOING_CALLS))
                        list.add(Manifest.permission.PROCESS_OUTGOING_CALLS)
                }
                if (!hasPermission(Manifest.permission.CALL_PHONE))
                    list.add(Manifest.permission.CALL_PHONE)
                if (sdk >= Build.VERSION_CODES.P) if (!hasPermission(Manifest.permission.ANSWER_PHONE_CALLS))
                    list.add(Manifest.permission.ANSWER_PHONE_CALLS)
                if (monitoring && sdk >= Build.VERSION_CODES.TIRAMISU) {
                    val nm: NotificationManager = AppContext.context
                        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Notifications are judged by whether they are enabled for the app, not by a
                    // permission check.
                    if (!nm.areNotificationsEnabled())
                        list.add(Manifest.permission.POST_NOTIFICATIONS)
                }
                val prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.context)
                if (monitoring && prefs.getBoolean("monitoring_location", false)) {
                    if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                        list.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                    if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                        list.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                if (monitoring && !hasPermission(Manifest.permission.READ_CONTACTS) &&
                        prefs.getBoolean("monitoring_tel", false))
                    list.add(Manifest.permission.READ_CONTACTS)
                // The contains check prevents a second READ_CALL_LOG. On Q with monitoring_tel set
                // and the log permission missing, it was already added above and is skipped here;
                // below Q it is added only here.
                if (!list.contains(Manifest.permission.READ_CALL_LOG) &&
                        !hasPermission(Manifest.permission.READ_CALL_LOG) &&
                        prefs.getBoolean("monitoring_tel", false))
                    list.add(Manifest.permission.READ_CALL_LOG)
            }
            return if (list.isNotEmpty()) list.toTypedArray() else null
        }
        // Modern devices.
        val list = ArrayList<String>()
        var hasTelephony = AppContext.context.packageManager
            .hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        var blocking = AppUtil.isBlockingEnabled()
        // READ_PHONE_STATE is added here only when not blocking, and only if both the feature flag
        // and the system feature report telephony. When blocking, the required list below covers
        // it.
        if (!blocking &&
                FeatureFlags.hasTelephony() && hasTelephony &&
                !hasPermission(Manifest.permission.READ_PHONE_STATE))
            list.add(Manifest.permission.READ_PHONE_STATE)
        if (monitoring || blocking) {
            // Candidates are gathered first and then filtered to the ones not yet granted.
            var required = ArrayList<String>()
            var sdk = Build.VERSION.SDK_INT
            if (sdk >= Build.VERSION_CODES.TIRAMISU) required.add(Manifest.permission.POST_NOTIFICATIONS)
            // Fine location is wanted on every level except API 30 exactly.
            if (sdk != Build.VERSION_CODES.R)
                required.add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (sdk >= Build.VERSION_CODES.S) required.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            // Storage is wanted up to S_V2 (API 32).
            if (sdk <= Build.VERSION_CODES.S_V2) required.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (hasTelephony) {
                required.add(Manifest.permission.READ_PHONE_STATE)
                if (sdk >= Build.VERSION_CODES.R) required.add(Manifest.permission.READ_PHONE_NUMBERS)
            }
            for (perm in required) {
                if (!hasPermission(perm)) list.add(perm)
            }
        }
        // background location is asked for only once the other permissions are granted in blocking mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (monitoring || (blocking && list.isEmpty())) &&
                !hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        return if (list.isEmpty()) {
            // An empty result is cached only when blocking; with monitoring alone, the permissions
            // are checked again on every call.
            if (blocking) {
                noRequestNeeded = true
            }
            null
        } else list.toTypedArray()
    }

    @JvmStatic
    fun openAppSettings(activity: Activity) {
        // launching the intent to application's settings
        var intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Points the details screen at this fixed package name.
        intent.setData(Uri.fromParts("package", "jp.co.obranix.consumer.ifilter", null))
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)
        // The extra notes are appended only for the two location permissions; if
        // getRequiredPermissions returns null, including from the cache, only the base text is
        // shown.
        if (FeatureFlags.isModernDevice()) {
            var required = activity.getString(R.string.permission_app_details)
            var permissions = getRequiredPermissions(true)
            if (permissions != null) {
                if (permissions.contains(
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    required = required + activity.getString(
                            R.string.required_permissions_background)
                if (permissions.contains(
                            Manifest.permission.ACCESS_FINE_LOCATION))
                    required = required + activity.getString(
                            R.string.required_permissions_fine_location)
            }
            Notifications.showToastDuration(required, 2000)
        }
    }

    fun shouldShowRationale(activity: Activity?, permission: String): Boolean {
        // Background location never shows a rationale.
        if (Manifest.permission.ACCESS_BACKGROUND_LOCATION == permission) return false
        // activity is dereferenced with !!, so null throws here for every permission except
        // background location.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity!!, permission)
    }
}
