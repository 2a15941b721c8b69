/*
 * Turns an exception raised while merging configs into a failed result for the callback, appending
 * the exception message to the text.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject

/**
 * 合并配置时发生错误
 */
class MergeConfigError(
    private val callback: (JSONObject) -> Unit,
    private val exception: Exception
) {
    fun run() {
        val result = JSONObject().apply {
            put("success", false)
            put("message", "合并配置失败: ${exception.message}")
        }
        callback(result)
    }
}
