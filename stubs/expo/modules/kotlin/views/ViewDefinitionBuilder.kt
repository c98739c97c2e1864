// Stand-in for Expo modules core's view definition: the view class the host creates and the
// props it sets by name.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.views

import android.view.View
import kotlin.reflect.KClass

class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) {
  val props = mutableMapOf<String, (View, Any?) -> Unit>()

  fun <P> Prop(name: String, body: (T, P) -> Unit) {
    props[name] = { view, value -> body(view as T, value as P) }
  }
}
