package net.solberel.embed

import kotlin.jvm.functions.Function2

/**
 * Ignores both the view and the width and never changes the view.
 */
object PosseEmbedAssetsModuleViewNoOp : Function2<EmbedHostFrameView, Double, Unit> {
    override fun invoke(view: EmbedHostFrameView, width: Double) = Unit
}
