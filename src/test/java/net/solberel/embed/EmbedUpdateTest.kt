/*
 * Drives the module's update-bundle functions through the Expo host. Files are written as base64
 * into BUNDLE.staging, then listed, read, checked against SHA-256 and size, promoted to BUNDLE and
 * removed. State files are strings under fixed names. A promoted bundle is prepared from its file
 * URI and served like the bundled one, and a download failure reaches the caller as a
 * CodedException carrying its code.
 */
package net.solberel.embed

import android.util.Base64
import expo.modules.kotlin.exception.CodedException
import java.security.MessageDigest
import net.solberel.possechat.Host
import net.solberel.possechat.fetch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A 40-character lowercase hex bundle id, shared by the other tests in this package; its staging
 * folder is the id plus .staging.
 */
const val BUNDLE = "0123456789abcdef0123456789abcdef01234567"

/**
 * Lowercase hex with two digits per byte, so any input gives 64 characters.
 */
fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Jobs 9 to 12: signed update bundles, through the module's host. */
@RunWith(RobolectricTestRunner::class)
class EmbedUpdateTest {
  private val host = Host()
  private val staging = "$BUNDLE.staging"
  private val page = "<html><head></head><body>update bundle</body></html>".toByteArray()

  /**
   * File contents cross the host as base64 without line breaks.
   */
  private fun write(path: String, bytes: ByteArray) = host.call("writeUpdateFile", staging, path, Base64.encodeToString(bytes, Base64.NO_WRAP))

  @Test
  fun updateFilesAreWrittenVerifiedPromotedAndRemoved() {
    write("index.html", page)
    assertThrows(IllegalStateException::class.java) { host.call("writeUpdateFile", staging, "a.js", "QQ") }
    assertEquals(listOf(staging), host.call("listUpdateBundles"))
    assertEquals(listOf("index.html"), host.call("listUpdateFiles", staging))
    assertEquals(Base64.encodeToString(page, Base64.NO_WRAP), host.call("readUpdateFile", staging, "index.html", 1024))
    // Paths, digests and sizes go in parallel lists; the failing call below changes only the
    // digest, by hashing the page with one byte added.
    host.call("verifyUpdateFiles", staging, listOf("index.html"), listOf(sha256(page)), listOf(page.size))
    assertThrows(Exception::class.java) {
      host.call("verifyUpdateFiles", staging, listOf("index.html"), listOf(sha256(page + 1)), listOf(page.size))
    }
    host.call("promoteUpdateBundle", BUNDLE)
    assertEquals(listOf(BUNDLE), host.call("listUpdateBundles"))
    // After promotion only BUNDLE is listed and its staging folder is gone, so promoting again
    // throws.
    assertThrows(Exception::class.java) { host.call("promoteUpdateBundle", BUNDLE) }
    host.call("removeUpdateBundle", BUNDLE)
    assertEquals(emptyList<String>(), host.call("listUpdateBundles"))
  }

  @Test
  fun updateStateHoldsFiveNamesAndNullDeletes() {
    host.call("writeUpdateState", "active.json", "{\"id\":\"$BUNDLE\"}")
    assertEquals("{\"id\":\"$BUNDLE\"}", host.call("readUpdateState", "active.json"))
    // Writing null deletes the state, after which reading gives null; a name outside the allowed
    // set throws.
    host.call("writeUpdateState", "active.json", null)
    assertNull(host.call("readUpdateState", "active.json"))
    assertThrows(Exception::class.java) { host.call("writeUpdateState", "other.json", "{}") }
  }

  @Test
  fun aPromotedBundleIsPreparedAndServed() {
    write("index.html", page)
    // The manifest lists each file's path, sha256 and size, which is the shape start takes.
    val files = JSONArray().put(JSONObject().put("path", "index.html").put("sha256", sha256(page)).put("size", page.size))
    write("embed-manifest.json", JSONObject().put("files", files).toString().toByteArray())
    write("embed-manifest.sig", "signature".toByteArray())
    write("embed-bundle.json", "{\"pin\":1}".toByteArray())
    host.call("promoteUpdateBundle", BUNDLE)

    val prepared = host.call("prepareUpdate", BUNDLE) as Map<*, *>
    val root = prepared["root"] as String
    // A promoted bundle's root is a file URI ending in /embed/<id>/.
    assertTrue(root, root.startsWith("file:/") && root.endsWith("/embed/$BUNDLE/"))
    assertEquals("signature", prepared["signature"])
    assertEquals("{\"pin\":1}", prepared["pin"])
    val started = host.start(root, JSONObject(prepared["manifest"] as String).getJSONArray("files"))
    fetch("${started["origin"]}/index.html", started["ownerHeader"] as String).use { served ->
      assertEquals(200, served.code)
      assertTrue(served.body!!.string().contains("update bundle"))
    }
  }

  @Test
  fun aDownloadFromOutsideTheFeedFailsWithItsCode() {
    val url = "https://elsewhere.example/mobile-web/$BUNDLE/index.html"
    val failure = assertThrows(CodedException::class.java) {
      host.call("downloadUpdateFile", staging, "index.html", url, sha256(page), page.size)
    }
    // The download's failure code is carried through the host unchanged.
    assertEquals("EMBED_DL_INVALID", failure.code)
  }
}
