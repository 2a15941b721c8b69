/*
 * Runs the health check for one group through the manager's withClashManager helper and logs the
 * outcome; exceptions are caught and never reach the caller.
 */
package app.clash.service

import android.util.Log
import com.solsanex.app.ClashVpnManager

internal suspend fun groupDelayTest(manager: ClashVpnManager, groupName: String) {
    try {
        // 通过 ClashManager 执行健康检查
        manager.withClashManager<Unit> { clashManager ->
            healthCheckAction(groupName, clashManager)
        }

        Log.d("NetClashMeta", "✅ 代理组延迟测试完成: $groupName")
    } catch (e: Exception) {
        Log.e("NetClashMeta", "❌ 测试代理组延迟失败: $groupName", e)
    }
}
