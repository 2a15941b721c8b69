// Stand-in for the proxy core's model classes (not served by any registry).
package com.github.kr328.clash.core.model

/**
 * Only Default here; the real core also has Title and Delay.
 */
enum class ProxySort { Default }

data class TunnelState(val mode: Mode) {
    enum class Mode { Direct, Global, Rule }
}

data class ConfigurationOverride(var mode: TunnelState.Mode? = null)

data class Proxy(val name: String, val type: Type, val delay: Int) {
    enum class Type(val group: Boolean) {
        Direct(false), Reject(false), Shadowsocks(false), ShadowsocksR(false), Snell(false),
        Socks5(false), Http(false), Vmess(false), Vless(false), Trojan(false), Hysteria(false),
        Hysteria2(false), Tuic(false), WireGuard(false), Unknown(false),
        Relay(true), Selector(true), Fallback(true), URLTest(true), LoadBalance(true)
    }
}

data class ProxyGroup(val type: Proxy.Type, val proxies: List<Proxy>, val now: String)
