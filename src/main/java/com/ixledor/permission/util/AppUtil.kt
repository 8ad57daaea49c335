/*
 * Helpers for the whole process, kept in one singleton. They read and write preferences through
 * the SharedPreferences held by AppPreferences, ask PackageManager about packages and launchers,
 * check the accessibility-service setting and the process lifecycle, and start intents for system
 * settings, MainActivity, a browser, a share sheet or a mail app. The preference helpers never
 * read their Context and work only after AppPreferences.init has set the lateinit preferences,
 * since reading it earlier throws. premium and timeShowAskUpgrade live only in memory, so a new
 * process starts them at false and 0.
 */
package com.ixledor.permission.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixledor.permission.MainActivity
import com.ixledor.permission.R
import com.ixledor.permission.service.PermissionService
import com.ixledor.preference.AppPreferences

object AppUtil {

    /** When the upgrade dialog last followed a closed ad, in milliseconds. */
    var timeShowAskUpgrade = 0L

    /** Set by the billing check alone; false until it has run. */
    private var premium = false

    fun setPremium(value: Boolean) {
        premium = value
    }

    fun isPremium() = premium

    /**
     * Returns default when the key is absent; every call reads the one file opened by
     * AppPreferences.init.
     */
    fun getBoolean(context: Context, key: String, default: Boolean) =
        AppPreferences.getInstance().preferences.getBoolean(key, default)

    /**
     * apply updates the in-memory map at once and writes to disk later, so a getBoolean right
     * after already returns the new value.
     */
    fun setBoolean(context: Context, key: String, value: Boolean) =
        AppPreferences.getInstance().preferences.edit().putBoolean(key, value).apply()

    fun getInt(context: Context, key: String, default: Int) =
        AppPreferences.getInstance().preferences.getInt(key, default)

    fun setInt(context: Context, key: String, value: Int) =
        AppPreferences.getInstance().preferences.edit().putInt(key, value).apply()

    fun log(message: String) {
        Log.d("AppUtil", message)
    }

    fun isAboveOreo() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Kotlin binds the infix and tighter than !=, so this reads (flags and FLAG_SYSTEM) != 0:
     * flags 0x81 give 0x1, which is not 0, so true.
     */
    fun isSystemPackage(info: ActivityInfo) = info.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0

    fun isSystemApp(context: Context, pkg: String) = try {
        context.packageManager.getApplicationInfo(pkg, 0).flags and ApplicationInfo.FLAG_SYSTEM != 0
    } catch (e: PackageManager.NameNotFoundException) {
        // A package that is not installed counts as not a system app instead of throwing.
        false
    }

    /** An app that a user launches: it has a launcher activity. */
    fun isUserApp(pm: PackageManager, pkg: String) = pm.getLaunchIntentForPackage(pkg) != null

    /** This app's own screens show no permissions. */
    fun isIgnoredActivity(context: Context, component: ComponentName) = component.packageName == context.packageName

    fun getAppLabel(pm: PackageManager, pkg: String) = try {
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        // An uninstalled package falls back to its own name, so a label string always comes back.
        pkg
    }

    /** True while an activity of this app is resumed. */
    fun isAppInForeground() = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /** Whether Android lists PermissionService among the enabled accessibility services. */
    fun isServiceRunning(context: Context): Boolean {
        val service = ComponentName(context, PermissionService::class.java)
        // The setting holds flattened component names joined by ':' and is null when no service is
        // enabled, which ends here with false.
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        // Each entry is parsed back and compared by package and class, so the short and full forms
        // match alike; an entry without '/' parses to null and matches nothing.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
    }

    fun canDrawOverlays(context: Context) = Settings.canDrawOverlays(context)

    fun sendBroadcast(context: Context, action: String) {
        context.sendBroadcast(Intent(action))
    }

    /** The system's app-details screen of the package. */
    fun openAppInfo(context: Context, pkg: String) {
        // The package: URI names the app whose system details open, e.g. package:com.example.maps.
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg")))
    }

    /** MainActivity in a new task; its All apps tab then opens the package's detail. */
    fun openAppDetail(context: Context, pkg: String) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context such as the accessibility service
        // start the activity; packageFromService makes MainActivity open that app's detail once
        // its lists load.
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("packageFromService", pkg)
        )
    }

    fun viewDevPage(context: Context) = viewUrl(context, context.getString(R.string.developer_page_url))

    fun viewPrivacy(context: Context) = viewUrl(context, context.getString(R.string.privacy_policy_url))

    private fun viewUrl(context: Context, url: String) =
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(url)), null))

    fun share(context: Context) {
        val text = context.getString(R.string.store_link, context.packageName)
        context.startActivity(
            Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)
        )
    }

    fun sendEmail(context: Context) {
        // ACTION_SENDTO with a mailto: URI is offered only to apps that handle that scheme; the
        // subject is the app name.
        val email = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email)))
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
        context.startActivity(Intent.createChooser(email, null))
    }
}
