/*
 * Stops the VPN by sending a broadcast and then reporting success; any exception becomes an error
 * result instead.
 */
package app.clash.service

import android.content.Intent
import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.solsanex.app.ClashVpnManager

internal suspend fun stopVpnAction(
    manager: ClashVpnManager,
    callback: (JSONObject) -> Unit
) {
    try {
        Log.d("NetClashMeta", "🔴 准备停止 VPN 服务...")

        // 发送停止广播
        val packageName = manager.context.packageName
        // The action is the package name plus a fixed suffix, and setPackage limits delivery to
        // this package.
        val intent = Intent(packageName + ".intent.action.CLASH_REQUEST_STOP")
        intent.setPackage(packageName)
        manager.context.sendBroadcast(intent)

        Log.d("NetClashMeta", "✅ 停止广播已发送")

        val result = JSONObject()
        // Success is reported as soon as the broadcast is sent, without waiting for the service to
        // stop.
        result.put("success", true)
        result.put("message", "VPN 服务已停止")
        callback(result)

    } catch (e: Exception) {
        Log.e("NetClashMeta", "❌ 停止 VPN 失败", e)
        callback(manager.createErrorResult("停止失败: ${e.message}"))
    }
}
