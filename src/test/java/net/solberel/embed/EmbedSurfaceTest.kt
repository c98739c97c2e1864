/*
 * Exercises the PosseEmbedAssets module through the real activity's Expo host. prepare reports the
 * bundled root and the manifest texts. start serves the listed files on a loopback origin until
 * stop or until the activity is destroyed. Media is proxied upstream with the user's credentials,
 * and the navigation guard accepts the started entry. Starts are tied to a session generation, and
 * a start made with an outdated generation is refused.
 */
package net.solberel.embed

import com.reactnativecommunity.webview.PosseEmbedNavigation
import java.io.IOException
import java.net.InetAddress
import net.solberel.possechat.BOOTSTRAP
import net.solberel.possechat.Host
import net.solberel.possechat.fetch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 3 to 8: the embedded surface from the bundled web client, through the module's host. */
@RunWith(RobolectricTestRunner::class)
class EmbedSurfaceTest {
  private val host = Host()
  /**
   * The root that prepare reports for the bundled web client, which start is then given back.
   */
  private val bundled = "asset://posse-embed/"

  /**
   * A closed listener can still take a connection until its accept thread wakes, so a stopped
   * server is told by the entry page failing, not by a refused connect.
   */
  private fun servesNothing(started: Map<*, *>) {
    // close releases the response should the fetch unexpectedly succeed.
    assertThrows(IOException::class.java) { fetch("${started["origin"]}/index.html", started["ownerHeader"] as String).close() }
  }

  @Test
  fun sessionGenerationGuardsStartAndDestroyStopsServers() {
    val generation = host.call("generation") as Int
    // invalidateSession raises the generation by one, so the start below, made with the old value,
    // throws IllegalStateException.
    host.call("invalidateSession")
    assertEquals(generation + 1, host.call("generation"))
    val stale = assertThrows(IllegalStateException::class.java) { host.start(bundled, host.bundledFiles(), expected = generation) }
    assertEquals("The embedded session changed.", stale.message)

    val running = host.start(bundled, host.bundledFiles())
    // Destroying the activity runs the module's destroy hook through the Expo host, which must
    // stop the still-running server without any stop call.
    host.controller.destroy()
    servesNothing(running)
  }

  @Test
  fun prepareReturnsTheBundledRootAndTexts() {
    val prepared = host.call("prepare") as Map<*, *>
    assertEquals(bundled, prepared["root"])
    // The first manifest file must be the entry page.
    val entry = JSONObject(prepared["manifest"] as String).getJSONArray("files").getJSONObject(0)
    assertEquals("index.html", entry.getString("path"))
    val assets = host.activity.assets
    // signature and pin are handed over as the exact texts of the bundled files.
    assertEquals(assets.open("posse-embed/embed-manifest.sig").reader().readText(), prepared["signature"])
    assertEquals(assets.open("posse-embed/embed-bundle.json").reader().readText(), prepared["pin"])
  }

  @Test
  fun startServesTheInventoryUntilStop() {
    val started = host.start(bundled, host.bundledFiles())
    assertTrue((started["id"] as String).isNotEmpty())
    fetch("${started["origin"]}/index.html", started["ownerHeader"] as String).use { page ->
      assertEquals(200, page.code)
      assertTrue(page.body!!.string().contains("<head><script>$BOOTSTRAP</script>"))
      // The cookie value equals the owner header, so a later request can prove ownership by
      // cookie; the name adds 32 lowercase hex characters.
      assertTrue(page.header("Set-Cookie")!!.matches(Regex("pc_embed_[0-9a-f]{32}=${started["ownerHeader"]}; Path=/; HttpOnly; SameSite=Strict")))
      assertTrue(page.header("Content-Security-Policy")!!.startsWith("default-src 'none'; script-src 'sha256-"))
    }
    host.call("stop", started["id"])
    servesNothing(started)
  }

  @Test
  fun mediaIsProxiedWithTheUserCredentials() {
    MockWebServer().use { chat ->
      chat.start(InetAddress.getByName("127.0.0.1"), 0)
      chat.enqueue(MockResponse().setBody("avatar bytes").setHeader("Content-Type", "image/png"))
      // Upstream points at the local mock so the proxied request can be inspected.
      val started = host.start(bundled, host.bundledFiles(), "http://127.0.0.1:${chat.port}")
      fetch("${started["origin"]}/avatar/alice?size=64", started["ownerHeader"] as String).use { media ->
        assertEquals(200, media.code)
        assertEquals("image/png", media.header("Content-Type"))
        assertEquals("avatar bytes", media.body!!.string())
      }
      val upstream = chat.takeRequest()
      assertEquals("/avatar/alice?size=64", upstream.path)
      // The start config's userID and authToken become these two headers.
      assertEquals("token-1", upstream.getHeader("X-Auth-Token"))
      assertEquals("user-1", upstream.getHeader("X-User-Id"))
    }
  }

  @Test
  fun navigationGuardAllowsOnlyTheStartedEntry() {
    val started = host.start(bundled, host.bundledFiles())
    val entry = "${started["origin"]}/index.html"
    val guard = PosseEmbedNavigation.fromSource(entry, mapOf("X-Posse-Embed-Owner" to started["ownerHeader"] as String))
    assertTrue(guard.allows(entry))
    assertFalse(guard.allows("${started["origin"]}/other.html"))
  }
}
