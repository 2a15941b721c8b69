/*
 * Turns an IOException from the download into a failed result for the callback, with the exception
 * message appended to the text.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject

import java.io.IOException

/**
 * 下载失败：网络错误
 */
class NetworkError(
    private val callback: (JSONObject) -> Unit,
    private val exception: IOException
) {
    fun run() {
        val result = JSONObject().apply {
            put("success", false)
            put("message", "网络错误: ${exception.message}")
        }
        callback(result)
    }
}
