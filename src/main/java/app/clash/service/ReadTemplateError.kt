/*
 * Turns an exception raised while reading the template config into a failed result for the
 * callback, appending its message.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject

/**
 * 读取模板配置时发生错误
 */
class ReadTemplateError(
    private val callback: (JSONObject) -> Unit,
    private val exception: Exception
) {
    fun run() {
        val result = JSONObject().apply {
            put("success", false)
            put("message", "读取模板配置失败: ${exception.message}")
        }
        callback(result)
    }
}
