// Stand-in for Expo modules core's module definition DSL: it records the module's name, its
// functions (called by the host with positional arguments), its view and its OnDestroy. Calls run
// on the caller's thread, and a Coroutine body runs to its end before the call returns.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (Array<out Any?>) -> Any?>,
  val view: ViewDefinitionBuilder<*>?,
  val onDestroy: () -> Unit,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class AsyncFunctionComponent {
  /**
   * The queue is ignored here, unlike Expo, which runs the function on the queue it is given.
   */
  fun runOnQueue(queue: Queues) = this
}

class AsyncFunctionBuilder(internal val name: String)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()
  private var view: ViewDefinitionBuilder<*>? = null
  private var onDestroy: () -> Unit = {}

  fun build() = ModuleDefinitionData(name!!, functions, view, onDestroy)

  fun Name(name: String) {
    this.name = name
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body)
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <R, P0> Function(name: String, body: (P0) -> R) {
    // The cast to P0 is unchecked, so a wrongly typed argument gets through until body uses it,
    // unlike Expo, which converts each argument and rejects one that does not fit.
    functions[name] = { arguments -> body(arguments[0] as P0) }
  }

  private fun async(name: String, body: (Array<out Any?>) -> Any?): AsyncFunctionComponent {
    functions[name] = body
    return AsyncFunctionComponent()
  }

  fun AsyncFunction(name: String, body: () -> Any?) = async(name) { body() }

  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) = async(name) { body(it[0] as P0) }

  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) =
    async(name) { body(it[0] as P0, it[1] as P1) }

  fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
    async(name) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun <R, P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) =
    async(name) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name)

  infix fun <R, P0, P1, P2, P3, P4> AsyncFunctionBuilder.Coroutine(body: suspend (P0, P1, P2, P3, P4) -> R) {
    async(name) { runBlocking { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) } }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }
}
