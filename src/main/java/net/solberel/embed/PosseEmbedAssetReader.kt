package net.solberel.embed

import android.content.Context
import java.io.File

/**
 * Reads an embed asset. `downloaded == null` reads the bundled
 * `posse-embed` directory through `context.assets`; otherwise the file is
 * read from the downloaded update folder by the module's update file reader,
 * at most 32 MiB (33554432 bytes) per file.
 */
class PosseEmbedAssetReader(
  private val downloaded: File?,
  private val context: Context,
  private val module: PosseEmbedAssetsModule,
) : EmbedAssetServer.AssetReader {
  override fun read(path: String): ByteArray {
    // A null folder reads the bundled copy, and use closes the stream even when reading throws.
    val folder = downloaded ?: return context.assets.open("posse-embed/$path").use { it.readBytes() }
    // Only the folder's name is passed.
    return module.updateFiles.readFile(folder.name, path, EmbedUpdateFiles.MAX_FILE_BYTES)
  }
}
