/*
 * Exercises profile loading in TunService through UniAppHost, with subscriptions served by a local
 * SubscriptionServer. setUp gives each test a fresh host and clash directory, and it clears
 * StatusProvider.currentProfile and every Clash override slot, which are process-wide and would
 * otherwise leak between tests. startTun starts TunService by intent and lets the host tick
 * services until the given condition holds. broadcasts counts sent intents by action, so tests can
 * wait on load results. The tests cover a hand-written config.yaml with saved preferences, a load
 * failure, a download and reload driven by the manager, and UserConfigApplier on its own.
 */
package com.github.kr328.clash.service.clash.module

import android.content.Intent
import app.clash.service.UserConfigApplier
import com.alibaba.fastjson.JSONObject
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.data.Selection
import com.github.kr328.clash.service.data.SelectionDao
import com.github.kr328.clash.service.store.ServiceStore
import com.solsanex.app.ClashVpnManager
import host.SubscriptionServer
import host.UniAppHost
import java.io.File
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigurationModuleTest {
    private val server = SubscriptionServer()
    private lateinit var host: UniAppHost
    private lateinit var clashDir: File

    @Before
    fun setUp() {
        host = UniAppHost()
        clashDir = File(host.app.filesDir, "clash").apply { mkdirs() }
        StatusProvider.currentProfile = null
        Clash.OverrideSlot.values().forEach { Clash.patchOverride(it, ConfigurationOverride()) }
    }

    @After
    fun tearDown() = server.close()

    private fun startTun(loaded: () -> Boolean) {
        host.app.startService(Intent(host.app, TunService::class.java))
        host.runUntil(done = loaded)
    }

    private fun now() = Clash.queryGroup("Proxy", ProxySort.Default).now

    private fun broadcasts(action: String) = shadowOf(host.app).broadcastIntents.count { it.action == action }

    @Test
    fun customConfigRestoresModeAndSelections() {
        clashDir.resolve("config.yaml").writeText(server.body)
        // The Gone group is not in the config, so restoring must pass over that entry and still
        // apply the global mode and the Proxy choice.
        clashDir.resolve("user_prefs.json").writeText("""{"mode": "global", "selectedProxies": {"Proxy": "JP-01", "Gone": "X"}}""")
        startTun { StatusProvider.currentProfile != null }
        assertEquals("Custom Config", StatusProvider.currentProfile)
        assertEquals(TunnelState.Mode.Global, Clash.queryTunnelState().mode)
        assertEquals("JP-01", now())
    }

    @Test
    fun failedLoadStopsTheService() {
        val stopped = "${host.app.packageName}.intent.action.CLASH_STOPPED"
        clashDir.resolve("config.yaml").writeText("just: [text")
        // Broken YAML must make TunService broadcast CLASH_STOPPED once. With the file deleted,
        // the second start must fail too, bringing the count to 2. host.tun must end null because
        // the service stopped itself.
        startTun { broadcasts(stopped) == 1 }
        clashDir.resolve("config.yaml").delete()
        startTun { broadcasts(stopped) == 2 }
        assertEquals(2, broadcasts(stopped))
        assertEquals(null, host.tun)
    }

    @Test
    fun managerDownloadsTheActiveProfileThatTunServiceLoads() {
        val manager = ClashVpnManager(host.activity)
        // The manager must be bound to RemoteService before downloadConfig runs, so the test waits
        // on isBound first.
        manager.bindRemoteService()
        var result: JSONObject? = null
        host.runUntil { manager.isBound }
        manager.downloadConfig(server.url) { result = it }
        host.runUntil { result != null }
        assertEquals(true, result?.get("success"))

        startTun { StatusProvider.currentProfile != null }
        assertEquals("订阅", StatusProvider.currentProfile)
        assertEquals(1, broadcasts(Intents.ACTION_PROFILE_LOADED))

        result = null
        manager.selectProxy("Proxy", "JP-01") { result = it }
        host.runUntil { result != null }
        val uuid = ServiceStore(host.app).activeProfile!!
        // A selection for a group absent from the profile is stored before the reload. Afterwards
        // only the Proxy selection may remain in the database.
        SelectionDao().setSelected(Selection(uuid, "Gone", "X"))
        manager.reloadConfig { }
        host.runUntil { broadcasts(Intents.ACTION_PROFILE_LOADED) == 2 }
        assertEquals("JP-01", now())
        assertEquals(listOf("Proxy"), SelectionDao().querySelections(uuid).map { it.proxy })
    }

    @Test
    fun userConfigApplierRestoresModeAndSelections() {
        clashDir.resolve("config.yaml").writeText(server.body)
        Clash.load(clashDir)
        clashDir.resolve("user_prefs.json").writeText("""{"mode": "direct", "selectedProxies": {"Proxy": "JP-01"}}""")
        val manager = ClashVpnManager(host.activity)
        var done = false
        manager.scope.launch {
            UserConfigApplier(manager).apply()
            done = true
        }
        // The longer timeout leaves room for apply, which the last assertion shows ends with the
        // manager bound.
        host.runUntil(15000) { done }
        assertEquals(TunnelState.Mode.Direct, Clash.queryOverride(Clash.OverrideSlot.Persist).mode)
        assertEquals("JP-01", now())
        assertTrue(manager.isBound)
    }
}
