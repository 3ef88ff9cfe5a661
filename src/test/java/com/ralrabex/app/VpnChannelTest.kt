/*
 * Exercises the com.ralrabex.app/vpn channel end to end. Each test gets a fresh Dart helper with
 * VPN consent already given, and resetVpn afterwards stops whatever core or service was left
 * running. startVpn sends the call, runs the service that Android was asked to start, and waits
 * for the core to be set up. Tests can then read the core's options, the saved preferences and the
 * foreground notification.
 */
package com.ralrabex.app

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.ralrabex.app.bg.BoxService
import com.ralrabex.app.bg.StandaloneCore
import com.ralrabex.app.bg.VPNService
import com.ralrabex.app.bg.VpnTileService
import com.ralrabex.core.mobile.Mobile
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnChannelTest {
    private lateinit var dart: Dart
    private val app get() = Application.application
    private val paths get() = mapOf("basePath" to "${app.filesDir}/base", "workingDir" to "${app.filesDir}/work", "tempDir" to "${app.filesDir}/tmp")

    @Before
    fun start() {
        // A null prepare result means consent is given, so prepareVpn and openTun pass.
        ShadowVpnService.setPrepareResult(null)
        dart = Dart()
    }

    @After
    fun stop() = resetVpn()

    private fun startVpn(arguments: Map<String, Any?> = paths): VPNService {
        val before = Mobile.options
        assertEquals(Reply(null), dart.call(VPN, "startVpn", arguments))
        val service = runStartedService()
        // Comparing by identity with the options from before the call shows that this start set
        // the core up. It does so even when a standalone core left options behind.
        waitFor { Mobile.options.let { it != null && it !== before } }
        return service
    }

    @Test
    fun startVpnSavesTheConfigShowsTheNotificationAndSetsTheCoreUp() {
        val service = startVpn(paths + mapOf("listen" to "127.0.0.1:9090", "mode" to 2, "debug" to true))
        val prefs = app.getSharedPreferences("box_config", Context.MODE_PRIVATE)
        assertEquals(paths["basePath"], prefs.getString("base_path", null))
        assertEquals(2L, prefs.getLong("grpc_mode", 0))
        assertTrue(prefs.getBoolean("debug", false))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("RalraBex", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.status_started), notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.stop), notification.actions.single().title)
        val options = Mobile.options!!
        assertEquals(paths["workingDir"], options.workingDir)
        assertEquals("127.0.0.1:9090", options.listen)
        assertEquals(2L, options.mode)
        assertTrue(options.debug)
    }

    @Test
    fun startVpnFallsBackToDefaultsForMissingOrLongArguments() {
        startVpn(paths + mapOf("mode" to 5_000_000_000L))
        assertEquals("127.0.0.1:18078", Mobile.options!!.listen)
        assertEquals(4L, Mobile.options!!.mode)
    }

    @Test
    fun isRunningUntilStopVpnTearsTheServiceDown() {
        assertEquals(Reply(false), dart.call(VPN, "isRunning"))
        val service = startVpn()
        assertEquals(Reply(true), dart.call(VPN, "isRunning"))
        assertEquals(Reply(null), dart.call(VPN, "stopVpn"))
        // stopVpn answers before teardown ends, so isRunning is checked only once tearingDown
        // clears.
        waitFor { !BoxService.tearingDown }
        assertEquals(Reply(false), dart.call(VPN, "isRunning"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Stopping also clears the core's options.
        assertNull(Mobile.options)
    }

    @Test
    fun prepareVpnTellsWhetherConsentWasGiven() {
        assertEquals(Reply(true), dart.call(VPN, "prepareVpn"))
        // A consent intent that is still pending makes prepareVpn answer false.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertEquals(Reply(false), dart.call(VPN, "prepareVpn"))
    }

    @Test
    fun requestVpnPermissionAsksForConsentAndAnswersWithTheResult() {
        // With consent already given, the answer is true at once.
        assertEquals(Reply(true), dart.call(VPN, "requestVpnPermission"))
        ShadowVpnService.setPrepareResult(Intent("consent"))
        for ((code, granted) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
            // Once consent is needed, the reply waits until the consent activity returns.
            // RESULT_OK gives true and RESULT_CANCELED gives false.
            val reply = dart.send(VPN, "requestVpnPermission")
            val request = shadowOf(dart.activity).nextStartedActivityForResult
            assertEquals("consent", request.intent.action)
            assertTrue(reply.isEmpty())
            shadowOf(dart.activity).receiveResult(request.intent, code, null)
            assertEquals(listOf(Reply(granted)), reply)
        }
    }

    @Test
    fun requestVpnPermissionWithoutAnActivityIsRefused() {
        var error: String? = null
        // A handler with no activity attached refuses with no_activity.
        VpnMethodHandler().onMethodCall(MethodCall("requestVpnPermission", null), object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode }
            override fun notImplemented() {}
        })
        assertEquals("no_activity", error)
    }

    @Test
    fun setTileLabelIsShownAsTheTileSubtitle() {
        assertEquals(Reply(null), dart.call(VPN, "setTileLabel", mapOf("label" to "Home")))
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        // onStartListening refreshes the tile from the stored label. "Home" becomes the subtitle
        // under the fixed title, and a label equal to the title removes the subtitle.
        tile.onStartListening()
        assertEquals("RalraBex", tile.qsTile.label)
        assertEquals("Home", tile.qsTile.subtitle)
        dart.call(VPN, "setTileLabel", mapOf("label" to "RalraBex"))
        tile.onStartListening()
        assertNull(tile.qsTile.subtitle)
    }

    @Test
    fun simCountryPrefersTheNetworkThenTheSimAndNormalises() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setNetworkCountryIso(" us ")
        telephony.setSimCountryIso("de")
        // The network code " us " is trimmed and uppercased. The three-letter "usa" is rejected,
        // so the SIM's "de" gives "DE". Once the SIM code "d1" is rejected too, the answer is
        // null.
        assertEquals(Reply("US"), dart.call(VPN, "simCountry"))
        telephony.setNetworkCountryIso("usa")
        assertEquals(Reply("DE"), dart.call(VPN, "simCountry"))
        telephony.setSimCountryIso("d1")
        assertEquals(Reply(null), dart.call(VPN, "simCountry"))
    }

    @Test
    fun parseConfigAndConvertShareLinksAnswerFromTheContent() {
        val parsed = dart.call(VPN, "parseConfig", mapOf("content" to "trojan://secret@example.org:443#Home"))
        assertEquals(
            """{"outbounds":[{"type":"trojan","tag":"Home","server":"example.org","server_port":443,"password":"secret"}]}""",
            parsed.value,
        )
        // Converting the parsed JSON back gives the same share link.
        assertEquals(Reply("trojan://secret@example.org:443#Home"), dart.call(VPN, "convertShareLinks", mapOf("content" to parsed.value)))
        // A missing content argument gives INVALID_ARGS. Content that cannot be parsed or
        // converted gives PARSE_FAILED or CONVERT_FAILED.
        assertEquals("INVALID_ARGS", dart.call(VPN, "parseConfig", mapOf("text" to "x")).error)
        assertEquals("INVALID_ARGS", dart.call(VPN, "convertShareLinks").error)
        assertEquals("PARSE_FAILED", dart.call(VPN, "parseConfig", mapOf("content" to "not a link")).error)
        assertEquals("CONVERT_FAILED", dart.call(VPN, "convertShareLinks", mapOf("content" to "[1]")).error)
    }

    @Test
    fun standaloneCoreRunsOnThePathsOfTheLastStartAndIsReleasedForTheVpn() {
        val config = mapOf("configContent" to """{"outbounds":[]}""")
        // A config with no paths saved or given gives NO_PATHS. Paths without configContent give
        // INVALID_ARGS.
        assertEquals("NO_PATHS", dart.call(VPN, "startStandaloneCore", config).error)
        assertEquals("INVALID_ARGS", dart.call(VPN, "startStandaloneCore", paths).error)
        app.getSharedPreferences("box_config", Context.MODE_PRIVATE).edit()
            .putString("base_path", paths["basePath"]).putString("working_dir", paths["workingDir"]).apply()
        // An empty basePath argument falls back to the saved base_path. No tempDir, saved or
        // given, is needed.
        assertEquals(Reply(null), dart.call(VPN, "startStandaloneCore", config + mapOf("basePath" to "")))
        assertEquals(paths["basePath"], Mobile.options!!.basePath)
        assertTrue(Mobile.started && StandaloneCore.running)
        assertEquals(Reply(null), dart.call(VPN, "stopStandaloneCore"))
        assertFalse(Mobile.started || StandaloneCore.running)

        // Starting the VPN while a standalone core runs releases that core first.
        dart.call(VPN, "startStandaloneCore", config)
        startVpn()
        assertFalse(StandaloneCore.running)
    }

    @Test
    fun standaloneCoreThatFailsToStartAnswersTheError() {
        // The config "{" fails to start, and the error comes back as STANDALONE_START_FAILED.
        val reply = dart.call(VPN, "startStandaloneCore", paths + mapOf("configContent" to "{"))
        assertEquals("STANDALONE_START_FAILED", reply.error)
    }

    private companion object {
        const val VPN = "com.ralrabex.app/vpn"
    }
}
