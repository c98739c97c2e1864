// Stand-in for Expo modules core's AppContext, the host of the app's native modules. It creates
// the modules that expo-module.config.json lists, calls their functions by name with positional
// arguments as the JavaScript side would, creates a module's view and sets its props by name, and
// runs each module's OnDestroy when the host goes away.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject

class AppContext(val reactContext: Context?) {
  private val modules: Map<String, ModuleDefinitionData>

  init {
    // Reads the module list from a classpath resource; Expo builds its modules from a generated
    // package list.
    val config = javaClass.classLoader!!.getResourceAsStream("expo-module.config.json")!!
      .bufferedReader().use { JSONObject(it.readText()) }
    val names = config.getJSONObject("android").getJSONArray("modules")
    modules = (0 until names.length()).associate { index ->
      val module = Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      definition.name to definition
    }
  }

  private fun module(name: String) = modules[name] ?: throw IllegalArgumentException("No module $name")

  fun callFunction(module: String, function: String, vararg arguments: Any?): Any? {
    val body = module(module).functions[function] ?: throw IllegalArgumentException("No function $function")
    // Runs the body at once with the arguments as given, with none of the argument conversion
    // Expo's JavaScript bridge does.
    return body(arguments)
  }

  fun createView(module: String, context: Context): View {
    val viewClass = module(module).view!!.viewClass.java
    return viewClass.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, this)
  }

  fun setViewProp(module: String, view: View, prop: String, value: Any?) {
    val setter = module(module).view!!.props[prop] ?: throw IllegalArgumentException("No prop $prop")
    setter(view, value)
  }

  fun onDestroy() {
    modules.values.forEach { it.onDestroy() }
  }
}
