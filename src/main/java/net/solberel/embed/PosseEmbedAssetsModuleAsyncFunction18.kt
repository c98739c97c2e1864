/*
 * Returns the KType of List<String>, with its String element type argument kept, per call.
 */
package net.solberel.embed

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PosseEmbedAssetsModuleAsyncFunction18 : Function0<KType> {
  override fun invoke() = typeOf<List<String>>()
}
