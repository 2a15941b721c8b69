/*
 * Switches the tunnel mode between rule, global and direct, and reports the result as JSON through
 * callback. The mode string is mapped to a TunnelState.Mode. If the VPN is running, the mode is
 * patched into the core's Persist override slot over the remote service. The mode is saved whether
 * or not that patch succeeds, so success is true even when it is applied only on the next start.
 * The flags vpnRunning and appliedImmediately tell the caller which case happened.
 */
package app.clash.service

import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.solsanex.app.ClashVpnManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 切换代理模式
 *
 * 功能:
 * - 切换代理模式(rule/global/direct)
 * - 保存代理模式
 * - 如果 VPN 正在运行,通过 AIDL 立即应用模式
 *
 * 参数:
 * - mode: 代理模式(rule/global/direct)
 * - manager: ClashVpnManager 实例
 * - callback: 回调函数,返回切换结果
 */
class SwitchProxyMode(
    private val manager: ClashVpnManager,
    private val mode: String,
    private val callback: (JSONObject) -> Unit
) {
    suspend fun run() {
        try {
            Log.d("NetClashMeta", "🔄 切换代理模式: $mode")
            
            // 1. 转换为内部模式
            val internalMode = when (mode.lowercase()) {
                "rule" -> com.github.kr328.clash.core.model.TunnelState.Mode.Rule
                "global" -> com.github.kr328.clash.core.model.TunnelState.Mode.Global
                "direct" -> com.github.kr328.clash.core.model.TunnelState.Mode.Direct
                else -> {
                    // Matching ignores case, so "GLOBAL" maps to Global. Any other value, such as
                    // "tun", falls back to Rule.
                    Log.w("NetClashMeta", "⚠️ 未知模式: $mode，使用默认 rule 模式")
                    com.github.kr328.clash.core.model.TunnelState.Mode.Rule
                }
            }
            
            // 2. 检查 VPN 是否正在运行
            val isVpnRunning = manager.isVpnRunning()
            // Becomes true only after patchOverride returns without throwing.
            var immediatelyApplied = false
            
            if (isVpnRunning) {
                Log.d("NetClashMeta", "  VPN 运行中，尝试立即应用模式...")
                
                try {
                    // 2.1 确保 AIDL 服务已绑定
                    if (!manager.isBound || manager.remoteService == null) {
                        // Uses the same wait of about 1 second as SwitchProxy. A timeout here is
                        // not an error; the code simply skips the immediate apply.
                        manager.bindRemoteService()
                        
                        // 等待绑定完成（最多 1 秒）
                        var retries = 0
                        while ((!manager.isBound || manager.remoteService == null) && retries < 10) {
                            delay(100)
                            retries++
                        }
                    }
                    
                    // 2.2 通过 AIDL 应用模式
                    if (manager.isBound && manager.remoteService != null) {
                        withContext(Dispatchers.IO) {
                            // If clash() returns null, the let block is skipped and
                            // immediatelyApplied stays false.
                            val clash = manager.remoteService?.clash()
                            clash?.let {
                                // This is read-modify-write: the current Persist override is read,
                                // only its mode is changed, and it is written back, so other
                                // override fields are kept.
                                val decl = it.queryOverride(com.github.kr328.clash.core.Clash.OverrideSlot.Persist)
                                decl.mode = internalMode
                                it.patchOverride(com.github.kr328.clash.core.Clash.OverrideSlot.Persist, decl)
                                immediatelyApplied = true
                                Log.d("NetClashMeta", "  ✅ 模式已立即应用")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The exception is swallowed, so the save and the success result below still
                    // happen.
                    Log.w("NetClashMeta", "  ⚠️ 立即应用模式失败: ${e.message}")
                    // 不阻断,继续保存
                }
            } else {
                Log.d("NetClashMeta", "  VPN 未运行，只保存配置")
            }
            
            // 3. 保存模式
            manager.saveProxyMode(mode)
            
            val result = JSONObject().apply {
                put("success", true)
                put("mode", mode)
                put("vpnRunning", isVpnRunning)
                put("appliedImmediately", immediatelyApplied)
                // The message picks one of three cases: applied now, running but the apply failed
                // (a VPN restart is needed), or not running (the mode takes effect on the next
                // start).
                put("message", when {
                    immediatelyApplied -> "代理模式已切换"
                    isVpnRunning -> "代理模式已保存（应用失败，需重启 VPN）"
                    else -> "代理模式已保存（下次启动 VPN 时生效）"
                })
            }
            
            Log.d("NetClashMeta", "✅ 代理模式已切换: $mode (VPN运行: $isVpnRunning, 立即应用: $immediatelyApplied)")
            callback(result)
            
        } catch (e: Exception) {
            Log.e("NetClashMeta", "❌ 切换代理模式失败", e)
            callback(manager.createErrorResult("切换失败: ${e.message}"))
        }
    }
}
