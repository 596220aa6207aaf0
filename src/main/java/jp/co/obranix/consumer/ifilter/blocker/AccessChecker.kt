/*
 * Lets AppWatcher query and open one permission guard through fixed public methods that forward to
 * overridable hooks. A subclass overrides getMode, and either getAction or description, and may
 * replace isGranted(Int) or openSettings; isGranted() counts every mode except NEEDS_SETTING as
 * granted.
 */
package jp.co.obranix.consumer.ifilter.blocker

import android.content.Context

/**
 * Base of the permission guards. AppWatcher reads getState/getStatus/check/isGranted/
 * showSettings; a subclass supplies the hooks they map to: getMode (1 needs setting, 2 set, other
 * values not applicable), getAction or description (the settings button's text), isGranted(Int)
 * (the watcher's per-pass check) and openSettings (what the button opens). The base guard itself
 * does not apply: state 3, always granted, no text.
 */
open class AccessChecker(context: Context) {
    @JvmField
    protected val mContext: Context = context

    protected open fun getMode(): Int = NOT_APPLICABLE

    protected open fun getAction(): String = ""

    /**
     * Overriding either this or getAction changes the settings button's text.
     */
    open val description: String
        get() = getAction()

    /** The check run on each pass of the watcher; elapsedMillis is the pass's interval. */
    open fun isGranted(elapsedMillis: Int): Boolean = isGranted()

    protected open fun openSettings() {}

    fun getState(): Int = getMode()

    fun getStatus(): String = description

    /**
     * Unless a subclass overrides isGranted(Int), the interval is ignored and the result is the
     * mode check.
     */
    fun check(elapsedMs: Int): Boolean = isGranted(elapsedMs)

    /** Set, or nothing to set. */
    fun isGranted(): Boolean = getState() != NEEDS_SETTING

    /** Opens the settings of this guard. */
    fun showSettings() = openSettings()

    companion object {
        const val NEEDS_SETTING = 1
        const val SET = 2
        const val NOT_APPLICABLE = 3
    }
}
