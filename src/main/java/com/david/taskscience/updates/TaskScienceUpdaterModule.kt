/*
 * Downloads an update APK over HTTPS on a background thread and checks it against the expected
 * size, SHA-256 checksum and update number from JavaScript. It then confirms that Android reads
 * the file as this same app, signed with the same certificates as the installed copy, before
 * opening the Package Installer on it. The downloaded bytes stream into a .part file while being
 * hashed, and only a fully matching file is renamed to the final APK name. Any failed require or
 * check ends the run and rejects the promise with that message.
 */
package com.david.taskscience.updates

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Downloads and verifies an update APK, then hands the app-private file to the
 * Package Installer through FileProvider.
 */
class TaskScienceUpdaterModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * One worker thread runs every request, so two calls run one after the other and never write or
   * delete the same update files at once.
   */
  private val executor = Executors.newSingleThreadExecutor()

  /**
   * Name under which React Native exposes this module to JavaScript.
   */
  override fun getName(): String = "TaskScienceUpdater"

  @ReactMethod
  fun downloadAndOpenInstaller(
    apkUrl: String,
    expectedSha256: String,
    expectedBytes: Double,
    expectedUpdate: Double,
    fileName: String,
    promise: Promise
  ) {
    // runCatching turns any exception thrown inside the block into a failed Result, which then
    // becomes a promise rejection.
    executor.execute {
      runCatching {
        require(Regex("TaskScience-[A-Za-z0-9._-]+\\.apk").matches(fileName)) {
          "The update filename is invalid."
        }
        require(Regex("[A-Fa-f0-9]{64}").matches(expectedSha256)) {
          "The update checksum is invalid."
        }
        // JavaScript numbers arrive as Double and are truncated, so 1024.9 becomes 1024, and NaN
        // becomes 0 and fails the range check.
        val expectedLength = expectedBytes.toLong()
        require(expectedLength in 1..MAX_APK_BYTES) { "The update size is invalid." }
        val expectedVersion = expectedUpdate.toLong()
        require(expectedVersion >= 1L) { "The update number is invalid." }

        val directory = File(reactApplicationContext.cacheDir, "taskscience-updates")
        check(directory.exists() || directory.mkdirs()) {
          "TaskScience could not create its update folder."
        }
        val partial = File(directory, "$fileName.part")
        val apk = File(directory, fileName)
        // Both files are removed first so that nothing left over from an earlier run can be
        // renamed or opened.
        partial.delete()
        apk.delete()

        val digest = MessageDigest.getInstance("SHA-256")
        var written = 0L
        val connection = openHttpsConnection(apkUrl)
        try {
          check(connection.responseCode in 200..299) {
            "The update download returned ${connection.responseCode}."
          }

          val reportedLength = connection.contentLengthLong
          // contentLengthLong is -1 when the server sends no length, so the size is only compared
          // when one is reported.
          check(reportedLength <= 0L || reportedLength == expectedLength) {
            "The update download size does not match its manifest."
          }

          connection.inputStream.use { input ->
            partial.outputStream().use { output ->
              val buffer = ByteArray(8 * 1024)
              while (true) {
                val read = input.read(buffer)
                if (read < 0) break

                written += read
                // The running total is checked before the chunk is hashed or written, so a stream
                // longer than expected stops without its extra bytes reaching the file.
                check(written <= expectedLength && written <= MAX_APK_BYTES) {
                  "The update download is larger than expected."
                }
                digest.update(buffer, 0, read)
                output.write(buffer, 0, read)
              }
              // Flushes the written bytes to storage before the file is renamed and read by the
              // package manager.
              output.fd.sync()
            }
          }

          // A stream that ends early fails here, for example 900 of 1000 expected bytes.
          check(written == expectedLength) {
            "The update download is incomplete."
          }

          // 32 digest bytes become 64 uppercase hex characters, and the comparison ignores case to
          // match either form of input.
          val downloadedSha256 = digest.digest().joinToString("") { byte ->
            "%02X".format(byte)
          }
          check(downloadedSha256.equals(expectedSha256, ignoreCase = true)) {
            "The update checksum does not match. The file was discarded."
          }
          // The final APK name exists only after the size and checksum both match.
          check(partial.renameTo(apk)) {
            "TaskScience could not finish the update download."
          }
          validatePackageArchive(apk, expectedVersion)
          openPackageInstaller(apk)

          // This map is the runCatching result and is passed to promise.resolve.
          Arguments.createMap().apply {
            putDouble("bytes", written.toDouble())
            putString("sha256", downloadedSha256)
          }
        } finally {
          connection.disconnect()
          // Runs on every exit; after a successful rename the .part file no longer exists, so this
          // only matters on failure.
          partial.delete()
        }
      }.onSuccess(promise::resolve)
        .onFailure { error ->
          promise.reject("UPDATE_INSTALL_FAILED", error.message, error)
        }
    }
  }

  /**
   * Follows redirects by hand so that every hop can be held to HTTPS.
   */
  private fun openHttpsConnection(initialUrl: String): HttpURLConnection {
    var target = URL(initialUrl)
    require(target.protocol.equals("https", ignoreCase = true)) {
      "The update download must use HTTPS."
    }

    // Allows MAX_REDIRECTS + 1 requests in all: the first one plus up to five redirects.
    repeat(MAX_REDIRECTS + 1) { hop ->
      val connection = (target.openConnection() as HttpURLConnection).apply {
        connectTimeout = CONNECT_TIMEOUT_MS
        readTimeout = READ_TIMEOUT_MS
        // Automatic following is turned off so that the scheme of each Location can be checked
        // before it is requested.
        instanceFollowRedirects = false
        setRequestProperty("Accept", "application/vnd.android.package-archive")
        setRequestProperty("User-Agent", "TaskScience-Android-Updater")
      }
      val code = connection.responseCode
      // Any non-redirect status, errors included, is returned, and the caller checks for 2xx.
      if (code !in REDIRECT_CODES) return connection

      val location = connection.getHeaderField("Location")
        ?: error("The update server returned an invalid redirect.")
      connection.disconnect()
      check(hop < MAX_REDIRECTS) { "The update download redirected too many times." }

      // A relative Location is resolved against the current URL.
      target = URL(target, location)
      require(target.protocol.equals("https", ignoreCase = true)) {
        "The update download redirected away from HTTPS."
      }
    }

    // Reached only if the loop ends normally, which the check on the last hop prevents; it gives
    // the function its return value.
    error("The update download redirected too many times.")
  }

  /**
   * Checks run in order: the archive must be readable, have the same package name, carry the
   * expected version code, and share the installed app's signing set.
   */
  private fun validatePackageArchive(apk: File, expectedVersion: Long) {
    val packageManager = reactApplicationContext.packageManager
    val candidate = packageInfoForArchive(packageManager, apk)
      ?: error("Android could not read the downloaded APK.")
    check(candidate.packageName == reactApplicationContext.packageName) {
      "The downloaded APK is not TaskScience."
    }
    // longVersionCode exists from API 28; older releases only have the int versionCode.
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      candidate.longVersionCode
    } else {
      @Suppress("DEPRECATION") candidate.versionCode.toLong()
    }
    check(versionCode == expectedVersion) {
      "The downloaded APK update number does not match its manifest."
    }

    val installed = packageInfoForInstalled(packageManager)
    // The sets of SHA-256 certificate fingerprints must be equal, not just overlap.
    check(signatures(installed) == signatures(candidate)) {
      "The downloaded APK is not signed by the TaskScience release key."
    }
  }

  /**
   * API 33 and later take a PackageInfoFlags object; older releases take an int flag.
   */
  private fun packageInfoForArchive(
    packageManager: PackageManager,
    apk: File
  ): PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    packageManager.getPackageArchiveInfo(
      apk.absolutePath,
      PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
    )
  } else {
    @Suppress("DEPRECATION")
    packageManager.getPackageArchiveInfo(apk.absolutePath, signatureFlag())
  }

  private fun packageInfoForInstalled(packageManager: PackageManager): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      packageManager.getPackageInfo(
        reactApplicationContext.packageName,
        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
      )
    } else {
      @Suppress("DEPRECATION")
      packageManager.getPackageInfo(reactApplicationContext.packageName, signatureFlag())
    }

  /**
   * GET_SIGNING_CERTIFICATES exists from API 28; older releases use GET_SIGNATURES.
   */
  private fun signatureFlag(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    PackageManager.GET_SIGNING_CERTIFICATES
  } else {
    PackageManager.GET_SIGNATURES
  }

  private fun signatures(info: PackageInfo): Set<String> {
    val rawSignatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val signingInfo = info.signingInfo ?: error("The APK signing certificate is missing.")
      // With multiple signers the current signer set is used; otherwise the certificate history,
      // which includes rotated-out certificates, is used on both sides.
      if (signingInfo.hasMultipleSigners()) {
        signingInfo.apkContentsSigners
      } else {
        signingInfo.signingCertificateHistory
      }
    } else {
      @Suppress("DEPRECATION")
      info.signatures ?: error("The APK signing certificate is missing.")
    }

    return rawSignatures.map { signature ->
      MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { byte ->
        "%02X".format(byte)
      }
    }.toSet()
  }

  private fun openPackageInstaller(apk: File) {
    val apkUri = FileProvider.getUriForFile(
      reactApplicationContext,
      "${reactApplicationContext.packageName}.updates",
      apk
    )
    val installIntent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(apkUri, "application/vnd.android.package-archive")
      // Required because the activity is started from the application context and not from an
      // activity.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Lets the installer read the content URI that FileProvider builds for the app-private file.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
    }
    // Fails with a clear message instead of startActivity throwing when no activity handles the
    // intent.
    check(installIntent.resolveActivity(reactApplicationContext.packageManager) != null) {
      "Android could not find its Package Installer."
    }
    reactApplicationContext.startActivity(installIntent)
  }

  companion object {
    /**
     * 250 MiB, which is 262,144,000 bytes.
     */
    private const val MAX_APK_BYTES = 250L * 1024L * 1024L
    private const val CONNECT_TIMEOUT_MS = 20_000
    private const val READ_TIMEOUT_MS = 60_000
    private const val MAX_REDIRECTS = 5
    /**
     * 301, 302, 303, 307 and 308 are treated as redirects.
     */
    private val REDIRECT_CODES = setOf(
      HttpURLConnection.HTTP_MOVED_PERM,
      HttpURLConnection.HTTP_MOVED_TEMP,
      HttpURLConnection.HTTP_SEE_OTHER,
      307,
      308
    )
  }
}
