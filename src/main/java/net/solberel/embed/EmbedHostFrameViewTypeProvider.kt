/*
 * Singleton function object that returns the reflected KType of EmbedHostFrameView each time it is
 * invoked.
 */
package net.solberel.embed

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object EmbedHostFrameViewTypeProvider : () -> KType {
  override fun invoke() = typeOf<EmbedHostFrameView>()
}
