/*
 * Robolectric tests drive the VPN service, its quick-settings tile and the shared BoxService flags
 * through start, replay, stop and teardown, including stops and starts that overlap. Most tests
 * first call saveConfig so that an always-on start has a config to replay, then poll BoxService
 * flags with waitFor. Overlaps are forced either by holding the Mobile class lock or by blocking
 * inside Device.show when a tun is shown. Before each test, consent clears the prepare result so
 * that VpnService.prepare reports consent as given; resetVpn runs after each test.
 */
package com.ralrabex.app.bg

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.ralrabex.app.Application
import com.ralrabex.app.MainActivity
import com.ralrabex.app.resetVpn
import com.ralrabex.app.runStartedService
import com.ralrabex.app.waitFor
import com.ralrabex.core.mobile.Mobile
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVpnService
import phone.Device
import phone.ShadowTileUi

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app get() = Application.application
    /**
     * Delegates to the opened field of the ShadowTileUi extracted from the tile, so a test can
     * read it and also set it back to null between taps.
     */
    private var opened: Intent?
        get() = Shadow.extract<ShadowTileUi>(tile).opened
        set(value) { Shadow.extract<ShadowTileUi>(tile).opened = value }
    /**
     * Lazy, so the tile service is built once per test instance on first use, after the
     * Robolectric environment exists.
     */
    private val tile by lazy { Robolectric.buildService(VpnTileService::class.java).create().get() }

    @Before
    fun consent() {
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stop() = resetVpn()

    /** What an earlier startVpn saved, and the last config that the core started, with a tun. */
    private fun saveConfig() {
        val base = File(app.filesDir, "base")
        // The base_path written here is the value that the first test expects BoxService.basePath
        // to equal after the replay.
        app.getSharedPreferences("box_config", Context.MODE_PRIVATE).edit()
            .putString("base_path", base.path).putString("working_dir", "${app.filesDir}/work").apply()
        base.mkdirs()
        File(base, "last_start.json").writeText(
            """{"inbounds":[{"type":"tun","address":["172.19.0.1/30"],"mtu":1500,"auto_route":true}]}""",
        )
    }

    /**
     * Uses the VpnService.SERVICE_INTERFACE action, the one the system uses to start a VPN
     * service, and delivers one start command with startId 1.
     */
    private fun startAlwaysOn(): VPNService =
        Robolectric.buildService(VPNService::class.java, Intent(VpnService.SERVICE_INTERFACE)).create().startCommand(0, 1).get()

    @Test
    fun alwaysOnStartRestoresTheSavedConfigAndReplaysTheLastProfileHeadless() {
        saveConfig()
        startAlwaysOn()
        waitFor { BoxService.tunUp }
        assertEquals("${app.filesDir}/base", BoxService.basePath)

        // A tap while the tun is up is expected to stop it, so the test waits until the up,
        // running and tearing-down flags are all clear.
        tile.onClick()
        waitFor { !BoxService.tunUp && !BoxService.running && !BoxService.tearingDown }
    }

    @Test
    fun startDuringTheLastTeardownIsDroppedAndTheServiceStops() {
        saveConfig()
        val service = startAlwaysOn()
        waitFor { BoxService.tunUp }
        // The teardown waits on the core (Mobile.stop is static and synchronized) while the next start comes.
        synchronized(Mobile::class.java) {
            BoxService.stop()
            waitFor { BoxService.tearingDown }
            // This second start, with startId 2, arrives while tearingDown is true; the assertions
            // below expect it to be dropped and the service to stop itself.
            service.onStartCommand(Intent(VpnService.SERVICE_INTERFACE), 0, 2)
        }
        waitFor { !BoxService.tearingDown }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(BoxService.running)
    }

    @Test
    fun stopWhileTheReplayOpensItsTunClosesThatTun() {
        saveConfig()
        val establishing = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        // The tun waits inside Mobile.start until the stop's teardown has passed the tun and waits
        // on the core (Mobile.stop is static and synchronized).
        Device.show = { if (it.startsWith("tun")) { establishing.countDown(); stopped.await() } }
        try {
            startAlwaysOn()
            // Blocks until the replay has reached the tun show inside the start.
            establishing.await()
            BoxService.stop()
            // Scans every thread's stack until one is inside Mobile.stop, which proves the
            // teardown has reached the core while the tun is still held.
            waitFor {
                Thread.getAllStackTraces().values.any { trace -> trace.any { it.className == Mobile::class.java.name && it.methodName == "stop" } }
            }
            // Releases the tun that the start was holding; the stop is then expected to close it,
            // leaving tunUp false.
            stopped.countDown()
            waitFor { !BoxService.tunUp && !BoxService.tearingDown }
        } finally {
            // Restores a no-op so that later tests never block on the latches.
            Device.show = {}
        }
    }

    @Test
    fun alwaysOnStartWithNothingSavedStopsItself() {
        // No saveConfig here, so the start has nothing to replay.
        val service = startAlwaysOn()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(BoxService.running)
    }

    @Test
    fun tileTapWhileDownStartsTheVpnHeadless() {
        saveConfig()
        tile.onClick()
        // The tap only sets the request flag; runStartedService then runs the service so the tun
        // can come up.
        assertTrue(BoxService.headlessStartRequested)
        runStartedService()
        waitFor { BoxService.tunUp }
    }

    @Test
    fun tileOpensTheAppWithoutConsentOrWhileStarting() {
        // A non-null prepare result means consent is missing, so the tap must open MainActivity
        // and start no service.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        tile.onClick()
        assertEquals(MainActivity::class.java.name, opened!!.component!!.className)
        assertTrue(shadowOf(app).nextStartedService == null)

        ShadowVpnService.setPrepareResult(null)
        // Cleared so that the second assertion sees only what the second tap opened.
        opened = null
        saveConfig()
        // Mobile.setup is static and synchronized, so it waits for this lock and the start is
        // still in progress at the tap.
        synchronized(Mobile::class.java) {
            startAlwaysOn()
            tile.onClick()
        }
        assertEquals(MainActivity::class.java.name, opened!!.component!!.className)
        // The start ends before the test does, so the stop after it does not land inside it.
        waitFor { BoxService.tunUp }
    }
}
