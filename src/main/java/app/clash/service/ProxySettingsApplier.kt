/*
 * Makes one attempt to push saved user settings into the Clash core: first the tunnel mode, then
 * each group's proxy selection. The result goes back to the caller through the shared applied
 * flag, which this code only ever sets to true. retryCount is read here only for logging.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.TunnelState
import com.solsanex.app.ClashVpnManager

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * 代理设置应用器
 *
 * 应用代理模式和代理选择
 *
 * @param manager VPN 管理器
 * @param retryCount 重试计数
 * @param config 用户配置
 * @param applied 应用标志
 */
class ProxySettingsApplier(
    private val manager: ClashVpnManager,
    private val retryCount: Ref.IntRef,
    private val config: JSONObject,
    private val applied: Ref.BooleanRef
) {
    /**
     * 应用代理设置
     */
    suspend fun applySettings() {
        val clashManager = manager.remoteService?.clash()
            ?: run {
                android.util.Log.w("NetClashMeta", "⚠️ ClashManager 为 null，等待后重试... (尝试 ${retryCount.element}/3)")
                // Returning without touching applied makes the caller treat this attempt as
                // failed.
                return
            }

        val modeStr = config.getString("mode") ?: "rule"
        // Matching is exact, so a missing mode or any other string, such as "Global", falls back
        // to Rule.
        val mode = when(modeStr) {
            "global" -> TunnelState.Mode.Global
            "direct" -> TunnelState.Mode.Direct
            else -> TunnelState.Mode.Rule
        }

        // Reads the persisted override and writes it back with only its mode changed.
        val currentOverride = clashManager.queryOverride(Clash.OverrideSlot.Persist)
        currentOverride.mode = mode
        clashManager.patchOverride(Clash.OverrideSlot.Persist, currentOverride)
        android.util.Log.d("NetClashMeta", "  ✓ 代理模式: $modeStr")

        delay(300)

        val selectedProxies = config.getJSONObject("selectedProxies")
        if (selectedProxies != null && selectedProxies.isNotEmpty()) {
            var successCount = 0
            selectedProxies.forEach { (group, proxy) ->
                try {
                    val success = clashManager.patchSelector(group, proxy.toString())
                    if (success) {
                        android.util.Log.d("NetClashMeta", "  ✓ 代理选择: $group -> $proxy")
                        successCount++
                    } else {
                        android.util.Log.w("NetClashMeta", "  ✗ 代理选择失败（返回false）: $group -> $proxy")
                    }
                } catch (e: Exception) {
                    android.util.Log.w("NetClashMeta", "  ✗ 应用代理选择异常: $group -> $proxy", e)
                }
            }

            // One accepted selection is enough: if two of three groups fail, the settings are
            // still marked applied.
            if (successCount > 0) {
                applied.element = true
            }
        } else {
            // With no selections saved, the mode patch alone counts as success.
            applied.element = true
        }
    }
}
