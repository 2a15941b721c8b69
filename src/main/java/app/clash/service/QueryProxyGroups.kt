/*
 * Queries the Clash core through the manager's remote service for its proxy groups and returns
 * them as a JSON array of groups, each with its current selection and member proxies. Names are
 * fetched first, then each group is queried one at a time. Entries whose type is not a group are
 * skipped, and a failure on one group is logged without stopping the rest. An unavailable service
 * or an empty name list yields an empty array.
 */
package app.clash.service

import android.util.Log

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.github.kr328.clash.core.model.ProxySort
import com.solsanex.app.ClashVpnManager

/**
 * 查询代理组列表
 */
class QueryProxyGroups(
    private val manager: ClashVpnManager
) {
    fun run(): JSONArray {
        // A null remote service or a null clash() result both end in an empty array, so callers
        // cannot tell this apart from having no groups.
        val remote = manager.remoteService
        val clashManager = remote?.clash()
        if (clashManager == null) {
            Log.e("NetClashMeta", "❌ ClashManager 为 null")
            return JSONArray()
        }

        val groupNames = clashManager.queryProxyGroupNames(false)

        Log.d("NetClashMeta", "  找到 ${groupNames.size} 个代理组: $groupNames")

        if (groupNames.isEmpty()) {
            Log.w("NetClashMeta", "⚠️ 内核返回空的代理组列表")
            return JSONArray()
        }

        val groups = JSONArray()
        groupNames.forEach { groupName ->
            try {
                val groupInfo = clashManager.queryProxyGroup(groupName, ProxySort.Default)

                // 检测是否为分组类型
                val isGroup = groupInfo.type.group

                Log.d(
                    "NetClashMeta",
                    "  检查代理组: $groupName, 类型: ${groupInfo.type}, 是否为组: $isGroup, 节点数: ${groupInfo.proxies.size}"
                )

                if (isGroup) {
                    val proxies = JSONArray().apply {
                        groupInfo.proxies.forEach { proxy ->
                            add(JSONObject().apply {
                                put("name", proxy.name)
                                put("type", proxy.type.toString())
                                put("delay", proxy.delay)
                            })
                        }
                    }
                    groups.add(JSONObject().apply {
                        put("name", groupName)
                        put("type", groupInfo.type.toString())
                        put("current", groupInfo.now)
                        put("proxies", proxies)
                    })
                    Log.d(
                        "NetClashMeta",
                        "  ✓ $groupName (${groupInfo.type}): ${groupInfo.proxies.size} 个节点, 当前: ${groupInfo.now}"
                    )
                } else {
                    Log.d("NetClashMeta", "  ✗ 跳过非组类型: $groupName (${groupInfo.type})")
                }
            } catch (e: Exception) {
                // Catching per group lets one failing query leave the other groups in the result.
                Log.e("NetClashMeta", "  ✗ 查询代理组失败 $groupName: ${e.message}", e)
            }
        }
        return groups
    }
}
