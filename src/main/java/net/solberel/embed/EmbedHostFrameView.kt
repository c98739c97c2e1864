package net.solberel.embed

import android.content.Context
import android.view.inputmethod.InputMethodManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class EmbedHostFrameView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {

  /**
   * Clears focus from this view or whichever descendant holds it, then hides the soft keyboard; if
   * nothing inside is focused, nothing happens.
   */
  fun park() {
    findFocus()?.let {
      it.clearFocus()
      val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
        as? InputMethodManager
      // Flags 0 hides the keyboard even when it was shown explicitly.
      imm?.hideSoftInputFromWindow(windowToken, 0)
    }
  }
}
