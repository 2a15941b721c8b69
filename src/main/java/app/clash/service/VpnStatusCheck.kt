/*
 * Reports whether the VPN is running by looking for TunService among the running services that
 * ActivityManager lists. It sends callback a JSON object with isRunning and a status text, or an
 * error result from vpnManager if anything throws.
 */
package app.clash.service

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.github.kr328.clash.service.TunService
import com.solsanex.app.ClashVpnManager

/**
 * VPN 状态检测服务
 *
 * 1. 通过 ActivityManager 检查 TunService 是否在运行
 * 2. 返回 JSON 结果 { isRunning, status }
 */
internal class VpnStatusCheck(
    private val vpnManager: ClashVpnManager,
    private val callback: (Any?) -> Unit
) {
    fun execute() {
        try {
            Log.d("NetClashMeta", "📊 检测 VPN 状态...")

            val activityManager = vpnManager.context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // Integer.MAX_VALUE sets no limit on how many services are returned; a service counts
            // only when its class name equals TunService's.
            val isRunning = activityManager
                .getRunningServices(Integer.MAX_VALUE)
                .any { it.service.className == TunService::class.java.name }

            val status = if (isRunning) "运行中" else "已停止"

            val r = JSONObject()
            r["isRunning"] = isRunning
            r["status"] = status

            Log.d("NetClashMeta", "✅ VPN 状态: $status")
            callback(r)
        } catch (e: Exception) {
            Log.e("NetClashMeta", "❌ 获取状态失败", e)
            callback(vpnManager.createErrorResult("获取状态失败: ${e.message}"))
        }
    }
}
