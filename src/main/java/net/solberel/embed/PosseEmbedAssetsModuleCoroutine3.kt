/*
 * Produces the non-null String reflection type with typeOf whenever it is invoked.
 */
package net.solberel.embed

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PosseEmbedAssetsModuleCoroutine3 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
