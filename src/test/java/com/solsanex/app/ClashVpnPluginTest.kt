/*
 * Drives ClashVpnPlugin end to end through UniAppHost.call, which invokes @UniJSMethod methods by
 * name and waits for their callback; SubscriptionServer serves the subscriptions. call takes the
 * single callback result of each line, download posts the server URL plus optional extra options,
 * and startVpn downloads, grants VPN consent and waits until TunService is running. setUp clears
 * every Clash override slot, and tearDown destroys the plug-in's manager, because the manager and
 * the core state carry over across instances and tests. The tests cover config download and
 * merging, VPN start and stop, proxy groups, selection, modes, delay tests, reload and delete,
 * chat and simple calls.
 */
package com.solsanex.app

import android.view.ViewGroup
import com.alibaba.fastjson.JSON
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import host.SubscriptionServer
import host.UniAppHost
import im.crisp.client.Crisp
import java.io.File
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
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ClashVpnPluginTest {
    private val server = SubscriptionServer()
    private lateinit var host: UniAppHost
    private lateinit var config: File

    @Before
    fun setUp() {
        host = UniAppHost()
        config = File(host.app.filesDir, "clash/config.yaml")
        Clash.OverrideSlot.values().forEach { Clash.patchOverride(it, ConfigurationOverride()) }
    }

    @After
    fun tearDown() {
        // the plug-in keeps one manager, with the first context, for all its instances
        call("destroy")
        server.close()
    }

    /**
     * single fails the test if a call answers with no result or with more than one.
     */
    private fun call(line: String) = host.call(line).single()

    /**
     * extra is raw JSON spliced after the url field, so it must start with a comma.
     */
    private fun download(extra: String = "") = call("""downloadConfig {"url": "${server.url}"$extra}""")

    private fun startVpn() {
        download()
        // A null prepare result stands for consent already given, so startVpn goes straight on to
        // starting the service.
        ShadowVpnService.setPrepareResult(null)
        assertTrue(call("startVpn {}").getBooleanValue("success"))
        host.runUntil { host.tun != null }
    }

    @Test
    fun downloadConfigMergesSkipsAndForces() {
        val first = download()
        assertEquals(false, first["skipped"])
        // The merged file must hold the subscription's node and the template's mixed-port. An
        // identical second download must be skipped, while forceUpdate must rewrite the file after
        // the body changes.
        assertTrue(config.readText().let { "HK-01" in it && "mixed-port" in it })
        assertEquals(true, download()["skipped"])
        server.body = server.body.replace("HK-01", "SG-01")
        assertEquals(false, download(""", "forceUpdate": true""")["skipped"])
        assertTrue("SG-01" in config.readText())
    }

    @Test
    fun downloadConfigRefusals() {
        assertEquals("订阅地址不能为空", call("""downloadConfig {"url": ""}""")["message"])
        assertEquals("下载失败，服务器返回: 404", call("""downloadConfig {"url": "${server.url}.missing"}""")["message"])
        server.body = "just: [text"
        assertTrue(download().getString("message").startsWith("合并配置失败"))
        // A failed merge must leave no config.yaml behind.
        assertFalse(config.exists())
    }

    @Test
    fun startVpnAsksConsentAndNeedsConfig() {
        // The first start has no consent yet, so it must ask for it. The second start has no
        // downloaded config, so it must report needConfig instead.
        assertEquals(true, call("startVpn {}")["needPermission"])
        // the host's user has accepted the consent dialog
        assertEquals(true, call("startVpn {}")["needConfig"])
        startVpn()
        assertEquals(true, call("getVpnStatus")["isRunning"])
    }

    @Test
    fun stopVpnStopsTunService() {
        startVpn()
        assertTrue(call("stopVpn").getBooleanValue("success"))
        host.runUntil { host.tun == null }
        assertEquals(false, call("getVpnStatus")["isRunning"])
    }

    @Test
    fun groupsAndDetailShowSubscriptionNodes() {
        assertEquals("VPN 未运行，请先启动 VPN", call("getAllProxyGroupsWithNodes")["message"])
        startVpn()
        val group = call("getAllProxyGroupsWithNodes").getJSONArray("groups").getJSONObject(0)
        assertEquals("Proxy", group["name"])
        assertEquals(listOf("HK-01", "JP-01", "DIRECT"), group.getJSONArray("proxies").map { (it as Map<*, *>)["name"] })
        val detail = call("""getProxyGroupDetail {"groupName": "Proxy"}""")
        assertEquals("Selector", detail["type"])
        assertEquals("HK-01", detail["current"])
        // An unknown group name must yield a failure message rather than an empty detail.
        assertTrue(call("""getProxyGroupDetail {"groupName": "Nope"}""").getString("message").startsWith("获取失败"))
    }

    @Test
    fun selectProxyIsShownAndRemembered() {
        startVpn()
        assertEquals(true, call("""selectProxy {"groupName": "Proxy", "proxyName": "JP-01"}""")["success"])
        assertEquals("JP-01", call("getCurrentProxy")["proxyName"])
        // A successful selection must also persist under selectedProxies in user_prefs.json, while
        // an unknown node must return success false.
        val prefs = JSON.parseObject(File(host.app.filesDir, "clash/user_prefs.json").readText())
        assertEquals("JP-01", prefs.getJSONObject("selectedProxies")["Proxy"])
        assertEquals(false, call("""selectProxy {"groupName": "Proxy", "proxyName": "Nope"}""")["success"])
    }

    @Test
    fun proxyModeAppliesLiveAndIsSaved() {
        startVpn()
        // While the VPN runs, each mode change applies at once, and getCurrentProxy and
        // getProxyMode must both reflect it. user_prefs.json must keep the last mode set.
        assertEquals(true, call("""setProxyMode {"mode": "global"}""")["appliedImmediately"])
        assertEquals("global", call("getProxyMode")["mode"])
        call("""setProxyMode {"mode": "direct"}""")
        assertEquals("direct", call("getCurrentProxy")["mode"])
        call("""setProxyMode {"mode": "rule"}""")
        assertEquals("rule", call("getProxyMode")["mode"])
        assertEquals("rule", JSON.parseObject(File(host.app.filesDir, "clash/user_prefs.json").readText())["mode"])
    }

    @Test
    fun delayTestsMeasureTheListeningNode() {
        startVpn()
        assertEquals("延迟测试已开始", call("""testGroupDelay {"groupName": "Proxy"}""")["message"])
        var delays = emptyMap<Any?, Any?>()
        // Polls the group detail until HK-01 reports a non-zero delay; JP-01 must still read 0
        // afterwards.
        host.runUntil {
            delays = call("""getProxyGroupDetail {"groupName": "Proxy"}""").getJSONArray("proxies")
                .associate { (it as Map<*, *>)["name"] to it["delay"] }
            delays["HK-01"] != 0
        }
        assertEquals(0, delays["JP-01"])
        assertTrue(call("testAllGroupsDelay").getBooleanValue("success"))
    }

    @Test
    fun reloadAndDeleteConfig() {
        startVpn()
        assertEquals("配置已重新加载", call("reloadConfig {}")["message"])
        // The second delete must report that nothing was deleted, and reload must then fail with
        // the missing-file message.
        assertEquals(true, call("deleteConfig")["deleted"])
        assertEquals(false, call("deleteConfig")["deleted"])
        assertEquals("热重载失败: 配置文件不存在", call("reloadConfig {}")["message"])
    }

    @Test
    fun crispChatOpensFromTheBottom() {
        // An empty site id must be refused with code 400, and a non-empty one accepted with 200.
        assertEquals(400, call("""initializeCrisp [""]""")["code"])
        assertEquals(200, call("""initializeCrisp ["site"]""")["code"])
        // The blank nickname must leave Crisp.userNickname null rather than empty, and resetting
        // the session must clear the email.
        call("""setCrispUserInfo ["a@example.com", "", "123"]""")
        assertEquals("a@example.com" to null, Crisp.userEmail to Crisp.userNickname)
        call("resetCrispSession")
        assertEquals(null, Crisp.userEmail)
        assertEquals(200, call("openCrispChat")["code"])
        val shadow = shadowOf(host.activity)
        assertEquals(R.anim.slide_in_bottom, shadow.pendingTransitionEnterAnimationResourceId)
        val intent = shadow.nextStartedActivity
        assertEquals(CrispChatActivity::class.java.name, intent.component?.className)
        // The started intent is built into a real CrispChatActivity to check that its layout fills
        // the content view.
        val chat = Robolectric.buildActivity(CrispChatActivity::class.java, intent).setup().get()
        assertEquals(1, chat.findViewById<ViewGroup>(android.R.id.content).childCount)
    }

    @Test
    fun plainCallsAnswer() {
        assertEquals("YOUR_DECRYPTION_KEY", call("getDecryptionKey")["data"])
        assertTrue(call("getOssConfigUrl").getString("data").endsWith("config.json"))
        assertTrue(call("onVpnPermissionResult {}").getBooleanValue("success"))
        assertTrue(call("destroy").getBooleanValue("success"))
    }

    @Test
    fun emptyOptionsAreRefused() {
        // Each call lacks a required option, and each must answer with success false.
        listOf(
            """getProxyGroupDetail {"groupName": ""}""", """testGroupDelay {}""",
            """selectProxy {"groupName": "Proxy", "proxyName": ""}""", """setProxyMode {"mode": ""}"""
        ).forEach { assertEquals(false, call(it)["success"]) }
    }
}
