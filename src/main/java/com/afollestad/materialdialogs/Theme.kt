package com.afollestad.materialdialogs

import androidx.annotation.StyleRes

/**
 * The current theme for a dialog, either light or dark mode.
 */
enum class Theme(@StyleRes val styleRes: Int) {
  /** A light theme. */
  LIGHT(R.style.MD_Light),
  /** A dark theme. */
  DARK(R.style.MD_Dark);

  /**
   * Empty companion so extension functions can be declared on Theme.Companion.
   */
  companion object
}
