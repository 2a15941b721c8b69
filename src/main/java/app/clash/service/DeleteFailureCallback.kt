/*
 * Builds the failure response with success and deleted both false. It then passes the exception, a
 * builder holding the failure prefix, the response and the key message to
 * ErrorFormatter.putMessage.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject

import app.clash.util.ErrorFormatter

/**
 * 删除失败回调
 *
 * 构建删除配置文件失败的响应
 *
 * @param callback 回调函数
 * @param e 异常信息
 */
class DeleteFailureCallback(
    private val callback: (JSONObject) -> Unit,
    private val e: Exception
) {
    /**
     * 发送删除失败响应
     */
    fun report() {
        callback(JSONObject().apply {
            put("success", false)
            put("deleted", false)
            val builder = StringBuilder("删除失败: ")
            ErrorFormatter.putMessage(e, builder, this, "message")
        })
    }
}
