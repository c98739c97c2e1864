package net.solberel.embed

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * typeOf provider singletons that hand the Expo Modules definitions the KType
 * of a parameter, view or prop.
 */
object StringTypeProvider : () -> KType {
  /**
   * Non-nullable String; a nullable parameter would need typeOf<String?>().
   */
  override fun invoke() = typeOf<String>()
}
