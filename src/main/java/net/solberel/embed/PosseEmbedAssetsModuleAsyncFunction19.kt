/*
 * Each call returns a KType for List<String> that records the non-null String argument.
 */
package net.solberel.embed

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PosseEmbedAssetsModuleAsyncFunction19 : Function0<KType> {
  override fun invoke() = typeOf<List<String>>()
}
