package net.solberel.embed

/**
 * Passes a file of an update folder on to the module's update downloader,
 * with the expected SHA-256 and size.
 */
fun downloadFile(
  module: PosseEmbedAssetsModule,
  folder: String,
  path: String,
  url: String,
  sha256: String,
  size: Int,
) {
  // Arguments pass through unchanged and in the same order, without checks here.
  module.updateDownload.download(folder, path, url, sha256, size)
}
