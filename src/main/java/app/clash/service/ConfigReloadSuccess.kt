/*
 * Sends callback a JSON object with success true and a fixed confirmation message.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject

/**
 * 配置热重载成功回调
 *
 * 通过回调通知配置热重载成功。
 */
internal class ConfigReloadSuccess(private val callback: (Any?) -> Unit) {
    fun execute() {
        val r = JSONObject()
        r["success"] = true
        r["message"] = "配置已重新加载"
        callback(r)
    }
}
