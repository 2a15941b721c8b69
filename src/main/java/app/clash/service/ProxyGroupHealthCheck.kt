/*
 * Health-checks one group, logging and swallowing any Exception so that one failing group cannot
 * make awaitAll in testAllGroupsAsync fail.
 */
package app.clash.service

import android.util.Log
import com.github.kr328.clash.service.remote.IClashManager

internal suspend fun proxyGroupHealthCheck(groupName: String, clash: IClashManager): Int {
    // The Int comes from whichever Log call ends the branch taken, not from the check.
    return try {
        Log.d("NetClashMeta", "🔍 测试代理组: $groupName")
        clash.healthCheck(groupName)
        Log.d("NetClashMeta", "✅ 完成测试: $groupName")
    } catch (e: Exception) {
        Log.w("NetClashMeta", "\u26a0\ufe0f 跳过测试: $groupName - ${e.message}")
    }
}
