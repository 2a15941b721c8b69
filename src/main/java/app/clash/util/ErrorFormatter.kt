package app.clash.util

import com.alibaba.fastjson.JSONObject

/**
 * 错误信息格式化
 */
object ErrorFormatter {
    /**
     * Appends the exception's message to the prefix in builder and stores the text in json under key.
     */
    fun putMessage(e: Exception, builder: StringBuilder, json: JSONObject, key: String) {
        builder.append(e.message)
        json[key] = builder.toString()
    }
}
