package net.solberel.embed

import kotlin.jvm.functions.Function2

/**
 * Acts only on a hidden view; a visible one is left untouched.
 */
object PosseEmbedAssetsModuleViewParker : Function2<EmbedHostFrameView, Boolean, Unit> {
    override fun invoke(view: EmbedHostFrameView, isVisible: Boolean) {
        // Becoming visible again does not undo the park here.
        if (!isVisible) view.park()
    }
}
