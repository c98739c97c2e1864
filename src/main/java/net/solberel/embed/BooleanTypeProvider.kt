/*
 * Singleton function object that returns the reflected KType of Boolean each time it is invoked.
 */
package net.solberel.embed

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanTypeProvider : () -> KType {
  override fun invoke() = typeOf<Boolean>()
}
