// Stand-in for the proxy core (not served by any registry): reads config.yaml with SnakeYAML and
// keeps its proxies, groups, selections, overrides and measured delays; it routes no traffic.
package com.github.kr328.clash.core

import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.yaml.snakeyaml.Yaml

object Clash {
    enum class OverrideSlot { Persist, Session }

    internal class Node(val name: String, val type: Proxy.Type, val server: String?, val port: Int)

    internal class Group(val type: Proxy.Type, val members: List<String>) {
        var selected: String? = null
        val now: String get() = selected ?: members.firstOrNull() ?: ""
    }

    internal class Config(
        val mode: TunnelState.Mode?,
        val nodes: Map<String, Node>,
        val groups: Map<String, Group>
    )

    private const val HEALTH_CHECK_TIMEOUT = 2000

    private val types = mapOf(
        "direct" to Proxy.Type.Direct, "reject" to Proxy.Type.Reject, "ss" to Proxy.Type.Shadowsocks,
        "ssr" to Proxy.Type.ShadowsocksR, "snell" to Proxy.Type.Snell, "socks5" to Proxy.Type.Socks5,
        "http" to Proxy.Type.Http, "vmess" to Proxy.Type.Vmess, "vless" to Proxy.Type.Vless,
        "trojan" to Proxy.Type.Trojan, "hysteria" to Proxy.Type.Hysteria,
        "hysteria2" to Proxy.Type.Hysteria2, "tuic" to Proxy.Type.Tuic,
        "wireguard" to Proxy.Type.WireGuard, "relay" to Proxy.Type.Relay,
        "select" to Proxy.Type.Selector, "fallback" to Proxy.Type.Fallback,
        "url-test" to Proxy.Type.URLTest, "load-balance" to Proxy.Type.LoadBalance
    )

    @Volatile
    private var config = Config(null, emptyMap(), emptyMap())
    private val delays = ConcurrentHashMap<String, Int>()
    private val overrides = ConcurrentHashMap<OverrideSlot, ConfigurationOverride>()

    /**
     * Parses a configuration; throws when the text is not a YAML map.
     */
    internal fun parse(text: String): Config {
        val root = Yaml().load<Any?>(text) as? Map<*, *>
            ?: throw IllegalArgumentException("configuration is not a YAML map")
        val nodes = linkedMapOf(
            "DIRECT" to Node("DIRECT", Proxy.Type.Direct, null, 0),
            "REJECT" to Node("REJECT", Proxy.Type.Reject, null, 0)
        )
        (root["proxies"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().forEach {
            val name = it["name"].toString()
            nodes[name] = Node(
                name, types[it["type"]?.toString()] ?: Proxy.Type.Unknown,
                it["server"]?.toString(), it["port"]?.toString()?.toIntOrNull() ?: 0
            )
        }
        val groups = linkedMapOf<String, Group>()
        (root["proxy-groups"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().forEach {
            groups[it["name"].toString()] = Group(
                types[it["type"]?.toString()] ?: Proxy.Type.Unknown,
                (it["proxies"] as? List<*>).orEmpty().map(Any?::toString)
            )
        }
        val mode = TunnelState.Mode.values().firstOrNull { it.name.equals(root["mode"]?.toString(), true) }
        return Config(mode, nodes, groups)
    }

    /**
     * Loads dir/config.yaml; the returned Deferred fails when the file is missing or unreadable.
     */
    fun load(dir: File): Deferred<Unit> = CompletableDeferred<Unit>().apply {
        runCatching { parse(File(dir, "config.yaml").readText()) }
            .onSuccess {
                config = it
                delays.clear()
                complete(Unit)
            }
            .onFailure { completeExceptionally(it) }
    }

    fun queryGroupNames(excludeNotSelectable: Boolean): List<String> =
        config.groups.filter { !excludeNotSelectable || it.value.type == Proxy.Type.Selector }.keys.toList()

    fun queryGroup(name: String, sort: ProxySort): ProxyGroup {
        val current = config
        val group = current.groups[name] ?: throw NoSuchElementException("proxy group $name not found")
        return ProxyGroup(group.type, group.members.map { member ->
            Proxy(member, current.groups[member]?.type ?: current.nodes[member]?.type ?: Proxy.Type.Unknown, delayOf(member, current))
        }, group.now)
    }

    fun patchSelector(group: String, name: String): Boolean {
        val target = config.groups[group] ?: return false
        if (target.type != Proxy.Type.Selector || name !in target.members) return false
        target.selected = name
        return true
    }

    fun queryTunnelState(): TunnelState = TunnelState(
        overrides[OverrideSlot.Session]?.mode ?: overrides[OverrideSlot.Persist]?.mode
            ?: config.mode ?: TunnelState.Mode.Rule
    )

    fun queryOverride(slot: OverrideSlot): ConfigurationOverride =
        overrides[slot]?.copy() ?: ConfigurationOverride()

    fun patchOverride(slot: OverrideSlot, override: ConfigurationOverride) {
        overrides[slot] = override.copy()
    }

    /**
     * Measures each member's delay by a TCP connect to its server; 0 when it does not answer.
     */
    suspend fun healthCheck(group: String) {
        val current = config
        val members = current.groups[group]?.members ?: throw NoSuchElementException("proxy group $group not found")
        coroutineScope {
            // In this stub a delay is the time of a plain TCP connect to the resolved node's
            // server, whereas the real core measures it with its URL test through the proxy.
            members.mapNotNull { resolve(it, current) }.distinct().map { node ->
                async(Dispatchers.IO) { delays[node.name] = measure(node) }
            }.awaitAll()
        }
    }

    private fun measure(node: Node): Int {
        val server = node.server ?: return 0
        val start = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(server, node.port), HEALTH_CHECK_TIMEOUT) }
            maxOf(1, ((System.nanoTime() - start) / 1_000_000).toInt())
        } catch (e: Exception) {
            0
        }
    }

    private fun resolve(name: String, current: Config, depth: Int = 0): Node? =
        current.nodes[name] ?: current.groups[name]?.takeIf { depth < 8 }?.let { resolve(it.now, current, depth + 1) }

    private fun delayOf(name: String, current: Config): Int =
        resolve(name, current)?.let { delays[it.name] } ?: 0
}
