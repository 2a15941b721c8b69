/*
 * Sends the callback a failed result saying the downloaded config file was empty, with no other
 * fields.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject

/**
 * 下载失败：配置文件为空
 */
class EmptyConfigDownload(
    private val callback: (JSONObject) -> Unit
) {
    fun run() {
        val result = JSONObject().apply {
            put("success", false)
            put("message", "下载的配置文件为空")
        }
        callback(result)
    }
}
