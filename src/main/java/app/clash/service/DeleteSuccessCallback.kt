package app.clash.service

import com.alibaba.fastjson.JSONObject

import kotlin.jvm.internal.Ref

/**
 * 删除成功回调
 *
 * 构建成功删除配置文件的响应
 *
 * @param callback 回调函数
 * @param deleted 是否已删除
 */
class DeleteSuccessCallback(
    private val callback: (JSONObject) -> Unit,
    private val deleted: Ref.BooleanRef
) {
    /**
     * 发送删除成功响应
     */
    fun report() {
        callback(JSONObject().apply {
            put("success", true)
            // success stays true when the file was missing; deleted tells that case apart.
            put("deleted", deleted.element)
            put("message", if (deleted.element) "配置文件已删除" else "配置文件不存在")
        })
    }
}
