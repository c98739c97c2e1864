/*
 * Returns the reflection type of String marked nullable, so isMarkedNullable is true.
 */
package net.solberel.embed

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PosseEmbedAssetsModuleAsyncFunction8 : Function0<KType> {
  override fun invoke() = typeOf<String?>()
}
