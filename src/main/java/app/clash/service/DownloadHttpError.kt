/*
 * Reports a failed download to the callback, with the server's status code only inside the message
 * text, not as its own field.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject

/**
 * 下载失败：服务器返回的状态码
 */
class DownloadHttpError(
    private val callback: (JSONObject) -> Unit,
    private val statusCode: Int
) {
    fun run() {
        val result = JSONObject().apply {
            put("success", false)
            put("message", "下载失败，服务器返回: $statusCode")
        }
        callback(result)
    }
}
