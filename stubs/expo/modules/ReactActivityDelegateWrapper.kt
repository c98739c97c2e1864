// Stand-in for Expo's ReactActivityDelegateWrapper: it starts the Expo host (an AppContext over the
// application context, holding the modules that expo-module.config.json lists) when the activity
// is created, and runs the modules' OnDestroy when the activity is destroyed.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

/**
 * Ignores isNewArchitectureEnabled and builds no React root view, unlike Expo's wrapper.
 */
class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  lateinit var appContext: AppContext
    private set

  override val mainComponentName: String?
    get() = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) {
    appContext = AppContext(activity.applicationContext)
    delegate.onCreate(savedInstanceState)
  }

  override fun onDestroy() {
    appContext.onDestroy()
    delegate.onDestroy()
  }
}
