/*
 * Checks that MainActivity applies AppTheme, names the main component and creates the module at
 * generation 0. Back finishes the activity on the runner's default SDK, while on R it moves a root
 * task back and finishes only a non-root activity.
 */
package net.solberel.possechat

import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val sdk = Build.VERSION.SDK_INT

  @After
  fun restoreSdk() {
    // One test changes SDK_INT by reflection, so it is put back after each test to keep the others
    // on the default.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
  }

  @Test
  fun startAppliesThemeAndCreatesTheModule() {
    val host = Host()
    assertEquals(R.style.AppTheme, shadowOf(host.activity).callGetThemeResId())
    assertEquals("main", host.activity.reactActivityDelegate.mainComponentName)
    assertEquals(0, host.call("generation"))
  }

  @Test
  fun backOnSAndLaterFinishes() {
    val activity = Host().activity
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun backOnRMovesTheTaskBackOrFinishesANonRootActivity() {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val root = Host().activity
    root.onBackPressed()
    assertTrue(shadowOf(root).isTaskMovedToBack)
    assertFalse(root.isFinishing)

    val child = Host().activity
    shadowOf(child).setIsTaskRoot(false)
    child.onBackPressed()
    assertFalse(shadowOf(child).isTaskMovedToBack)
    assertTrue(child.isFinishing)
  }
}
