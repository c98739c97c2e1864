/*
 * Returns the reflection type of a non-null Int on each call.
 */
package net.solberel.embed

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PosseEmbedAssetsModuleAsyncFunction15 : Function0<KType> {
  override fun invoke() = typeOf<Int>()
}
