/*
 * Adds secondary-home handling on top of HomeAppChecker. Two sources are used: the first
 * CATEGORY_SECONDARY_HOME package found at construction (homePackage), and the current default
 * resolver, looked up again on each call by findTalviRel. Both feed getSecondaryHomes and
 * isHomeApp. launchTalviRel sends a secondary-home intent to every powered-on non-default display,
 * first unrestricted while a default resolves, then limited to homePackage, then unrestricted
 * again.
 */
package talvirel

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display

class TalviRelChecker(context: Context) : HomeAppChecker(context) {
	@SuppressLint("WrongConstant")
	private val homePackage: String?
	init
	{
		val packageNames = queryPackageNames(
			context,
			Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_SECONDARY_HOME),
			1,
			true
		)
		// Keeps only the first package from the query, or null when the query returns null.
		homePackage = packageNames?.get(0)
	}
	private fun findTalviRel(): String?
	{
		// The package is returned only when the resolved activity has a process name; otherwise
		// the result is null.
		val info = resolveActivity(
			context,
			Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_SECONDARY_HOME)
		)
		if (info != null)
		{
			val activity = info.activityInfo
			if (activity.processName != null)
				return activity.packageName
		}
		return null
	}

	@SuppressLint("WrongConstant")
	private fun launchOnExtraDisplays(intent: Intent)
	{
		val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
		for (display in displayManager.displays)
		{
			// The same intent is started on every non-default display that is on. Exceptions are
			// not caught here, so they reach launchTalviRel.
			if (display.displayId != Display.DEFAULT_DISPLAY && display.state == Display.STATE_ON)
				context.startActivity(
					intent,
					ActivityOptions.makeBasic()
						.setLaunchDisplayId(display.displayId)
						.toBundle()
				)
		}
	}

	override fun getSecondaryHomes(): ArrayList<String?>
	{
		val homes = super.getSecondaryHomes()
		// Adds null when no default secondary home resolves.
		homes.add(findTalviRel())
		return homes
	}

	override fun isHomeApp(appId: String): Boolean
	{
		// findTalviRel is resolved again on each call, so it follows the current default.
		return super.isHomeApp(appId) || appId == homePackage || appId == findTalviRel()
	}

	@SuppressLint("WrongConstant")
	override fun launchOnPrimaryDisplay(intent: Intent)
	{
		val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
		for (display in displayManager.displays)
		{
			// Mirrors launchOnExtraDisplays but matches only the default display, and only while
			// it is on.
			if (display.displayId == Display.DEFAULT_DISPLAY && display.state == Display.STATE_ON)
				context.startActivity(
					intent,
					ActivityOptions.makeBasic()
						.setLaunchDisplayId(display.displayId)
						.toBundle()
				)
		}
	}

	override fun launchTalviRel()
	{
		// The parent's launch runs first, then the secondary-home attempts follow.
		super.launchTalviRel()
		val intent = Intent(Intent.ACTION_MAIN)
		intent.addCategory(Intent.CATEGORY_SECONDARY_HOME)
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
		// The first attempt leaves the intent without a package; defaultHome only decides whether
		// that attempt runs and is named in the log.
		val defaultHome = findTalviRel()
		if (defaultHome != null)
		{
			try
			{
				// Any completed loop returns, even one that started nothing because no extra
				// display was on. Only a SecurityException or ActivityNotFoundException falls
				// through to the next attempt.
				launchOnExtraDisplays(intent)
				return
			}
			catch (e: SecurityException)
			{
				Log.d("MdsHomeAppChecker", "default secondary home intent error:" + defaultHome)
			}
			catch (e: ActivityNotFoundException)
			{
				Log.d("MdsHomeAppChecker", "default secondary home intent error:" + defaultHome)
			}
		}
		if (homePackage != null)
		{
			// The second attempt pins the intent to the package stored at construction.
			intent.setPackage(homePackage)
			try
			{
				launchOnExtraDisplays(intent)
				return
			}
			catch (e: SecurityException)
			{
				Log.d(
					"MdsHomeAppChecker",
					"system secondary home intent error:" + homePackage
				)
			}
			catch (e: ActivityNotFoundException)
			{
				Log.d(
					"MdsHomeAppChecker",
					"system secondary home intent error:" + homePackage
				)
			}
		}
		try
		{
			// Clears any package set above so the last attempt is unrestricted; any failure here
			// is only logged.
			intent.setPackage(null)
			launchOnExtraDisplays(intent)
		}
		catch (e: Exception)
		{
			Log.e("MdsHomeAppChecker", "secondary home intent error:" + e)
		}
	}
}
