/*
 * Singleton function object that returns the reflected KType of Double each time it is invoked.
 */
package net.solberel.embed

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DoubleTypeProvider : () -> KType {
  override fun invoke() = typeOf<Double>()
}
