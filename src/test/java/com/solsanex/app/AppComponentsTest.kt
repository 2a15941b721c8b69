/*
 * Checks app-wide wiring. The manifest's application class must start and be published as
 * Global.application, and activities must get the dark navigation-bar colour with the light-bar
 * flag cleared. ClashTileService must start and stop the VPN and follow its broadcasts. The tile
 * test relies on UniAppHost to run TunService and on a config.yaml written from the body of
 * SubscriptionServer.
 */
package com.solsanex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.service.quicksettings.Tile
import android.view.View
import com.github.kr328.clash.common.Global
import host.SubscriptionServer
import host.UniAppHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppComponentsTest {
    @Test
    fun appStartsFromManifestAndColoursNavigationBars() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ClashApplication)
        assertSame(app, Global.application)
        assertNotNull(app.getDrawable(R.drawable.ic_vpn_tile))
        assertNotNull(android.view.animation.AnimationUtils.loadAnimation(app, R.anim.slide_in_bottom))
        val controller = Robolectric.buildActivity(Activity::class.java)
        // The flag is set before create, so the assertion shows that creation itself clears it
        // while setting the bar colour.
        controller.get().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val window = controller.create().get().window
        assertEquals(Color.parseColor("#0f0f1a"), window.navigationBarColor)
        assertEquals(0, window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
    }

    @Test
    fun tileStartsAndStopsTheVpnAndFollowsItsBroadcasts() {
        val host = UniAppHost()
        // The server is closed right after its body is copied, since the tile needs only the file
        // on disk.
        SubscriptionServer().use { File(host.app.filesDir, "clash").apply { mkdirs() }.resolve("config.yaml").writeText(it.body) }
        val service = Robolectric.buildService(ClashTileService::class.java).create().get()
        val tile = service.qsTile
        service.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.state)

        service.onClick()
        host.runUntil { host.tun != null }
        assertNotNull(host.tun)
        assertEquals(Tile.STATE_ACTIVE to "VPN 已启动", tile.state to tile.label)

        service.onClick()
        host.runUntil { host.tun == null }
        assertNull(host.tun)
        assertEquals(Tile.STATE_INACTIVE, tile.state)

        // These broadcasts come from the test rather than from TunService, so the tile must react
        // to the actions alone, with no service running.
        host.app.sendBroadcast(Intent("${host.app.packageName}.intent.action.CLASH_STARTED"))
        host.runUntil { tile.state == Tile.STATE_ACTIVE }
        assertEquals("VPN 已启动", tile.label)
        host.app.sendBroadcast(Intent("${host.app.packageName}.intent.action.CLASH_STOPPED"))
        host.runUntil { tile.state == Tile.STATE_INACTIVE }
        assertEquals("VPN 已停止", tile.label)
    }
}
