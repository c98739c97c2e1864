/*
 * Tests how EmbedUpdateFiles guards the embed folder under its root. Only staging folders take
 * writes. A symbolic link in a bundle is refused on listing and reading, and is removed without
 * touching its target. rootFromURI accepts only the file URI of a promoted bundle.
 */
package net.solberel.embed

import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class EmbedUpdateFilesTest {
  @get:Rule val folder = TemporaryFolder()
  private val files by lazy { EmbedUpdateFiles(folder.root) }
  private val staging = "$BUNDLE.staging"

  @Test
  fun onlyStagingFoldersAreWritten() {
    assertThrows(IOException::class.java) { files.writeFile(BUNDLE, "index.html", ByteArray(1)) }
    // Any folder name without the staging suffix is refused, not only a bundle id.
    assertThrows(IOException::class.java) { files.writeFile("embed", "index.html", ByteArray(1)) }
    files.writeFile(staging, "index.html", ByteArray(1))
    assertEquals(listOf("index.html"), files.listFiles(staging))
  }

  @Test
  fun aLinkInABundleIsRefusedAndRemovedAsALink() {
    files.writeFile(staging, "index.html", ByteArray(1))
    val outside = folder.newFile("secret.txt")
    Files.createSymbolicLink(File(folder.root, "embed/$staging/link.txt").toPath(), outside.toPath())
    assertThrows(IOException::class.java) { files.listFiles(staging) }
    assertThrows(IOException::class.java) { files.readFile(staging, "link.txt", 1024) }
    files.remove(staging)
    assertFalse(File(folder.root, "embed/$staging").exists())
    // Removal deleted the link itself, not the file it points to.
    assertTrue(outside.exists())
  }

  @Test
  fun rootFromURIAcceptsOnlyAnActiveBundle() {
    files.writeFile(staging, "index.html", ByteArray(1))
    assertThrows(IOException::class.java) { files.rootFromURI(File(folder.root, "embed/$staging").toURI().toString()) }
    files.promote(BUNDLE)
    assertEquals(files.bundleRoot(BUNDLE), files.rootFromURI(files.bundleRoot(BUNDLE).toURI().toString()))
    // A folder with the bundle's name outside embed/ is refused, as is a URI that is not a file
    // URI.
    assertThrows(IOException::class.java) { files.rootFromURI(folder.newFolder(BUNDLE).toURI().toString()) }
    assertThrows(IOException::class.java) { files.rootFromURI("http://example.com/embed/$BUNDLE/") }
  }
}
