/*
 * Checks through the Expo host that the module's frame view gives up input when set inactive. An
 * EditText inside it is focused with the soft keyboard shown. Setting active true leaves both in
 * place, and setting active false clears the focus and hides the keyboard.
 */
package net.solberel.embed

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import net.solberel.possechat.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

/** Job 13: the host creates the module's view and sets its props by name. */
@RunWith(RobolectricTestRunner::class)
class EmbedHostFrameViewTest {
  @Test
  fun goingInactiveParksTheFrame() {
    // A person who typed into the page has touched the screen.
    ShadowInstrumentation.getInstrumentation().setInTouchMode(true)
    val host = Host()
    val frame = host.app.createView("PosseEmbedAssets", host.activity) as EmbedHostFrameView
    val field = EditText(host.activity)
    frame.addView(field)
    host.activity.setContentView(frame)
    val keyboard = host.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    assertTrue(field.requestFocus())
    keyboard.showSoftInput(field, 0)

    // Props go in through the host by name, as the JavaScript side sets them; only active is
    // checked here.
    host.app.setViewProp("PosseEmbedAssets", frame, "leadingEdgeWidth", 24.0)
    host.app.setViewProp("PosseEmbedAssets", frame, "active", true)
    assertSame(field, frame.findFocus())
    assertTrue(shadowOf(keyboard).isSoftInputVisible)

    host.app.setViewProp("PosseEmbedAssets", frame, "active", false)
    assertFalse(field.hasFocus())
    assertFalse(shadowOf(keyboard).isSoftInputVisible)
  }
}
