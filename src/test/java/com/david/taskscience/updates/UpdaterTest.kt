/*
 * Tests the updater module's download-and-install path against a local HTTPS MockWebServer. init
 * makes HTTPS connections trust the server's fresh certificate, signs the installed app with a
 * fixed signature and registers an activity that handles APK views. The served bytes are not a
 * real APK, so holds() tells the shadow package manager what the archive contains. ArchiveShadow
 * routes the flags-based archive lookup to the int overload, so that stored info is what the
 * module reads. Each test enqueues its responses before download, which blocks until the promise
 * settles.
 */
package com.david.taskscience.updates

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.david.taskscience.JsPromise
import com.david.taskscience.module
import com.david.taskscience.startApp
import com.facebook.react.bridge.JavaOnlyMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageManager
import java.io.File
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

/**
 * Hands the flags overload, whose archive parsing fails on this JVM, to the int one that Robolectric
 * answers; static, as the app's package manager keeps Robolectric's own shadow.
 */
@Implements(PackageManager::class)
class ArchiveShadow : ShadowPackageManager() {
  companion object {
    /**
     * flags.value is a Long, and toInt narrows it for the int overload.
     */
    @JvmStatic
    @Implementation
    fun getPackageArchiveInfo(path: String, flags: PackageManager.PackageInfoFlags): PackageInfo? =
      RuntimeEnvironment.getApplication().packageManager.getPackageArchiveInfo(path, flags.value.toInt())
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ArchiveShadow::class])
class UpdaterTest {
  private val context = RuntimeEnvironment.getApplication()
  private val app = startApp()
  private val module = app.module<TaskScienceUpdaterModule>("TaskScienceUpdater")
  private val apk = "update ${System.nanoTime()}".toByteArray()
  /**
   * Lowercase hex, two digits per byte, so a SHA-256 digest gives 64 characters.
   */
  private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
  private val release = arrayOf(Signature("0102".repeat(8)))
  private val server = MockWebServer()

  init {
    // The certificate names the server's host so the hostname check passes. It is also the only
    // trust anchor in the default socket factory that HttpsURLConnection uses.
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).build()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
    )
    val packageManager = shadowOf(context.packageManager)
    // The archive's signer is compared against this installed signing info.
    packageManager.getInternalMutablePackageInfo(context.packageName).signingInfo = signed(release)
    // An activity that accepts VIEW for the APK MIME type with the DEFAULT category gives the
    // install intent somewhere to resolve.
    val installer = ComponentName("com.android.packageinstaller", "InstallStart")
    packageManager.addActivityIfNotPresent(installer)
    packageManager.addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive").apply { addCategory(Intent.CATEGORY_DEFAULT) })
  }

  @After
  fun stopServer() = server.shutdown()

  private fun signed(signatures: Array<Signature>) = SigningInfo().also { shadowOf(it).setSignatures(signatures) }

  // The archive as Android would read it: its package, version and signer.
  private fun holds(packageName: String = context.packageName, version: Long = 42, signatures: Array<Signature> = release) {
    // The archive info is keyed by absolute path, so this must be the path where the module saves
    // the download: the cache folder taskscience-updates plus the filename.
    val file = File(context.cacheDir, "taskscience-updates/TaskScience-42.apk")
    shadowOf(context.packageManager).setPackageArchiveInfo(file.absolutePath, PackageInfo().also {
      it.packageName = packageName
      it.longVersionCode = version
      it.signingInfo = signed(signatures)
    })
  }

  /**
   * The defaults describe a valid download: the served URL, the real checksum and size, version 42
   * passed as 42.0, and the filename that holds() registers.
   */
  private fun download(url: String = server.url("/TaskScience-42.apk").toString(), sha: String = sha256, bytes: Int = apk.size, name: String = "TaskScience-42.apk") =
    JsPromise().also { module.downloadAndOpenInstaller(url, sha, bytes.toDouble(), 42.0, name, it) }.await()

  private fun serve() = server.enqueue(MockResponse().setBody(Buffer().write(apk)))

  @Test
  fun downloadsVerifiesAndOpensTheInstaller() {
    holds()
    // The first request is answered with a 302 to another path on the same HTTPS server, so the
    // module has to follow it to reach the body.
    server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/files/TaskScience-42.apk"))
    serve()
    val result = download().value as JavaOnlyMap
    // The size comes back as a double, and the checksum is compared in lowercase.
    assertEquals(listOf(apk.size.toDouble(), sha256), listOf(result["bytes"], (result["sha256"] as String).lowercase()))
    assertTrue(File(context.cacheDir, "taskscience-updates/TaskScience-42.apk").exists())
    val install = shadowOf(context).nextStartedActivity
    // The installer receives a content URI from the app's ".updates" authority, not a file path,
    // and is granted read access to it.
    assertEquals("content://${context.packageName}.updates/updates/TaskScience-42.apk", install.data.toString())
    assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun everyRefusalRejectsWithItsReason() {
    // refusal runs setUp to enqueue responses or archive info, then makes the call. It asserts the
    // shared rejection code and returns the message.
    fun refusal(setUp: () -> Unit = {}, call: () -> JsPromise = { download() }): String {
      setUp()
      return call().let { assertEquals("UPDATE_INSTALL_FAILED", it.code); it.message!! }
    }
    assertEquals("The update filename is invalid.", refusal { download(name = "../TaskScience.apk") })
    assertEquals("The update checksum is invalid.", refusal { download(sha = "abc") })
    assertEquals("The update download must use HTTPS.", refusal { download(url = "http://localhost/TaskScience-42.apk") })
    // A 301 from the HTTPS server to a plain HTTP location is refused.
    assertEquals("The update download redirected away from HTTPS.", refusal({
      server.enqueue(MockResponse().setResponseCode(301).setHeader("Location", "http://localhost/TaskScience-42.apk"))
    }))
    assertEquals("The update download size does not match its manifest.", refusal(::serve) { download(bytes = apk.size + 1) })
    assertEquals("The update checksum does not match. The file was discarded.", refusal(::serve) { download(sha = "0".repeat(64)) })
    // After the checksum mismatch the folder is empty, so the rejected file has been deleted.
    assertTrue(File(context.cacheDir, "taskscience-updates").list()!!.isEmpty())
    // The last three refusals serve valid bytes but change the package name, version or signer
    // that holds() reports.
    assertEquals("The downloaded APK is not TaskScience.", refusal({ holds(packageName = "other.app"); serve() }))
    assertEquals("The downloaded APK update number does not match its manifest.", refusal({ holds(version = 41); serve() }))
    assertEquals("The downloaded APK is not signed by the TaskScience release key.", refusal({ holds(signatures = arrayOf(Signature("ff"))); serve() }))
  }
}
