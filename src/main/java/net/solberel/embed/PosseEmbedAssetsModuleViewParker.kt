package net.solberel.embed

import kotlin.jvm.functions.Function2

/**
 * Acts only on a view that goes inactive; an active one is left untouched.
 */
object PosseEmbedAssetsModuleViewParker : Function2<EmbedHostFrameView, Boolean, Unit> {
    override fun invoke(view: EmbedHostFrameView, active: Boolean) {
        // Becoming active again does not undo the park here.
        if (!active) view.park()
    }
}
