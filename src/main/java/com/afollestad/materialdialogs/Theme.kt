package com.afollestad.materialdialogs

import androidx.annotation.StyleRes

/**
 * The current theme for a dialog, either light or dark mode.
 */
enum class Theme(@StyleRes val styleRes: Int) {
  /** A light theme. */
  LIGHT(e_2.b),
  /** A dark theme. */
  DARK(e_2.a);

  /**
   * Empty companion so extension functions can be declared on Theme.Companion.
   */
  companion object
}
