/*
 * Produces the reflection type of non-null String, via typeOf, every time it runs.
 */
package net.solberel.embed

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PosseEmbedAssetsModuleAsyncFunction22 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
