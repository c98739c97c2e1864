/*
 * Produces, on each call, the KType that typeOf gives for non-null String.
 */
package net.solberel.embed

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PosseEmbedAssetsModuleAsyncFunction7 : Function0<KType> {
  override fun invoke() = typeOf<String>()
}
