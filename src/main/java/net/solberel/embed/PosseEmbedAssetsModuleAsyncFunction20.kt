/*
 * Returns the KType of List<Int>, keeping Int as its type argument, on each call.
 */
package net.solberel.embed

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PosseEmbedAssetsModuleAsyncFunction20 : Function0<KType> {
  override fun invoke() = typeOf<List<Int>>()
}
