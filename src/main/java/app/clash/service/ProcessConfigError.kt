/*
 * Turns an exception raised while processing the config into a failed result for the callback,
 * appending its message.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject

/**
 * 处理配置文件时发生错误
 */
class ProcessConfigError(
    private val callback: (JSONObject) -> Unit,
    private val exception: Exception
) {
    fun run() {
        val errorResult = JSONObject().apply {
            put("success", false)
            put("message", "处理配置失败: ${exception.message}")
        }
        callback(errorResult)
    }
}
