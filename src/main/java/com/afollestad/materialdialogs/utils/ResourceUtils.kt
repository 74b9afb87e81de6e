/*
 * Resolves pixel dimensions for views and colors from a theme attribute or color resource.
 */
package com.afollestad.materialdialogs.utils

import android.content.Context
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

internal object ResourceUtils {
  internal fun <T : View> T.dimenPx(@DimenRes res: Int): Int = context.resources.getDimensionPixelSize(res)

  fun color(
    context: Context,
    @ColorRes colorRes: Int? = null,
    @AttrRes colorAttr: Int? = null,
    fallback: (() -> Int)? = null
  ): Int {
    if (colorAttr != null) {
      val array = context.theme.obtainStyledAttributes(intArrayOf(colorAttr))
      try {
        val color = array.getColor(0, 0)
        // A theme attribute that resolves to 0 (unset or transparent) uses the fallback when one
        // is given; otherwise 0 is returned.
        return if (color == 0 && fallback != null) {
          fallback()
        } else {
          color
        }
      } finally {
        array.recycle()
      }
    }
    // Reached only when colorAttr is null, so an attribute always takes precedence over colorRes.
    return ContextCompat.getColor(context, colorRes ?: 0)
  }
}
