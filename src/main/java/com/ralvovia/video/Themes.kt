/*
 * The app's one theme and its colour attributes (cBg, cInk, cDim, cAccent, cLine), resolved at run
 * time so views built in code take the same colours.
 */
package com.ralvovia.video

import android.app.Activity
import android.content.Context
import android.util.TypedValue

object Themes {
    fun apply(activity: Activity) = activity.setTheme(R.style.AppTheme)

    fun color(context: Context, attr: Int): Int {
        val tv = TypedValue()
        context.theme.resolveAttribute(attr, tv, true)
        return tv.data
    }
}
