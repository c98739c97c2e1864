// Stand-in for Expo modules core's ExpoView: a layout created by the host.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, appContext: AppContext) : LinearLayout(context)
