package net.solberel.embed

import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** EmbedUpdateDownload with loopback allowed, against a loopback feed. */
class EmbedUpdateDownloadTest {
  @get:Rule val folder = TemporaryFolder()
  private val feed = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
  private val files by lazy { EmbedUpdateFiles(folder.root) }
  private val download by lazy { EmbedUpdateDownload(files, true) }
  private val staging = "$BUNDLE.staging"
  private val body = "console.log(1)".toByteArray()
  /**
   * The feed layout is the bundle id, then the file path, under /mobile-web, and the download
   * compares this path against its target path.
   */
  private fun url(path: String) = "http://127.0.0.1:${feed.port}/mobile-web/$BUNDLE/$path"

  @After
  fun stop() = feed.shutdown()

  private fun failure(block: () -> Unit) = assertThrows(EmbedUpdateDownload.Failure::class.java, block).code

  @Test
  fun aGoodFileIsStoredInStaging() {
    feed.enqueue(MockResponse().setBody(String(body)))
    download.download(staging, "js/app.js", url("js/app.js"), sha256(body), body.size)
    assertArrayEquals(body, files.readFile(staging, "js/app.js", 1024))
    assertEquals("/mobile-web/$BUNDLE/js/app.js", feed.takeRequest().path)
  }

  @Test
  fun aWrongSizeOrDigestStoresNothing() {
    feed.enqueue(MockResponse().setBody(String(body)))
    feed.enqueue(MockResponse().setBody(String(body)))
    assertEquals("EMBED_DL_INTEGRITY", failure { download.download(staging, "app.js", url("app.js"), sha256(body), body.size - 1) })
    // body + 1 appends one byte, so the digest differs while the declared size stays right.
    assertEquals("EMBED_DL_INTEGRITY", failure { download.download(staging, "app.js", url("app.js"), sha256(body + 1), body.size) })
    // No bundle folder is left after either failure.
    assertEquals(emptyList<String>(), files.listBundles())
  }

  @Test
  fun aNon200AnswerIsAnHttpFailure() {
    feed.enqueue(MockResponse().setResponseCode(404))
    assertEquals("EMBED_DL_HTTP", failure { download.download(staging, "app.js", url("app.js"), sha256(body), body.size) })
  }

  @Test
  fun anActiveFolderOrUnsafePathIsInvalid() {
    assertEquals("EMBED_DL_INVALID", failure { download.download(BUNDLE, "app.js", url("app.js"), sha256(body), body.size) })
    assertEquals("EMBED_DL_INVALID", failure { download.download(staging, "../app.js", url("../app.js"), sha256(body), body.size) })
    // The URL must name the same file as the target path.
    assertEquals("EMBED_DL_INVALID", failure { download.download(staging, "app.js", url("other.js"), sha256(body), body.size) })
    // All three are refused before any request reaches the feed.
    assertEquals(0, feed.requestCount)
  }
}
