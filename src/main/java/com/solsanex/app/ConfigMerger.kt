/*
 * Builds a Clash configuration from a YAML template in assets. The template's top-level keys that
 * a subscription owns are overwritten with the subscription's values, every other template key
 * survives, and the result is dumped back as block-style YAML.
 */
package com.solsanex.app

import android.content.Context
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/**
 * 配置合并：把订阅中的节点、代理组、规则和 providers 放入本地模板
 */
object ConfigMerger {
    private val SUBSCRIPTION_KEYS = listOf("proxies", "proxy-groups", "rules", "proxy-providers", "rule-providers")

    fun loadTemplate(context: Context): String =
        context.assets.open("clash/template.yaml").bufferedReader().use { it.readText() }

    /**
     * Throws when either text is not a YAML map.
     */
    fun mergeConfig(subscription: String, template: String): String {
        val yaml = Yaml(DumperOptions().apply {
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            isAllowUnicode = true
        })
        val merged = LinkedHashMap(asMap(yaml, template, "模板"))
        val source = asMap(yaml, subscription, "订阅")
        // A key replaces the template value only when the subscription holds it with a non-null
        // value. For example, a subscription with only proxies keeps the template's rules and
        // proxy-groups.
        SUBSCRIPTION_KEYS.forEach { key ->
            source[key]?.let { merged[key] = it }
        }
        return yaml.dump(merged)
    }

    private fun asMap(yaml: Yaml, text: String, what: String): Map<Any?, Any?> {
        @Suppress("UNCHECKED_CAST")
        return yaml.load<Any?>(text) as? Map<Any?, Any?> ?: throw IllegalArgumentException("${what}不是有效的 YAML 配置")
    }
}
