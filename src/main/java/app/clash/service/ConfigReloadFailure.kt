/*
 * Builds a JSON object with success false and has ErrorFormatter add the error under message,
 * starting from the prefix in sb.
 */
package app.clash.service

import app.clash.util.ErrorFormatter
import com.alibaba.fastjson.JSONObject

/**
 * 配置热重载失败回调
 *
 * 通过回调通知配置热重载失败。
 */
internal class ConfigReloadFailure(
    private val callback: (Any?) -> Unit,
    private val error: Exception
) {
    fun execute() {
        val r = JSONObject()
        r["success"] = false
        val sb = StringBuilder("热重载失败: ")
        ErrorFormatter.putMessage(error, sb, r, "message")
        callback(r)
    }
}
