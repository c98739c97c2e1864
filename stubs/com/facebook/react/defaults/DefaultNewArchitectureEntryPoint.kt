// Stand-in for React Native's DefaultNewArchitectureEntryPoint: only the flag the app reads.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  /**
   * Always true here; in React Native it is set by load().
   */
  val fabricEnabled: Boolean = true
}
