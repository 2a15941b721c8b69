/*
 * Reports an already existing config file to the callback as a successful, skipped result carrying
 * the file's absolute path.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject

import java.io.File

/**
 * 配置文件已存在
 */
class ConfigAlreadyExists(
    private val callback: (JSONObject) -> Unit,
    private val configFile: File
) {
    fun run() {
        val result = JSONObject().apply {
            put("success", true)
            put("skipped", true)
            put("message", "配置文件已存在")
            put("configPath", configFile.absolutePath)
        }
        callback(result)
    }
}
