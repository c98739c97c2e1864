// Stand-in for React Native's ReactActivityDelegate. The React Native host and its renderer do not
// run here, so the delegate only receives the activity's lifecycle.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(
  activity: Activity,
  open val mainComponentName: String?,
) {
  /**
   * Empty here; React Native's delegate loads the app.
   */
  open fun onCreate(savedInstanceState: Bundle?) {}

  open fun onDestroy() {}
}
