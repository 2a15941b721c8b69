/*
 * Sends the callback a failed result with a fixed timeout message; no other fields are set.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject

/**
 * 下载失败：超时
 */
class DownloadTimeout(
    private val callback: (JSONObject) -> Unit
) {
    fun run() {
        val result = JSONObject().apply {
            put("success", false)
            put("message", "下载超时，请检查网络连接")
        }
        callback(result)
    }
}
