/*
 * Converts a dp count to pixels using this view's display metrics, as a float.
 */
package com.afollestad.materialdialogs.utils

import android.util.TypedValue
import android.util.TypedValue.COMPLEX_UNIT_DIP
import android.view.View

internal fun View.dp(value: Int): Float {
  return TypedValue.applyDimension(
      COMPLEX_UNIT_DIP, value.toFloat(),
      resources.displayMetrics
  )
}
