/*
 * Builds the result for a finished config download and passes it to the callback, with the VPN and
 * hot-reload flags, config path and downloaded file size.
 */
package app.clash.service

import com.alibaba.fastjson.JSONObject

import java.io.File

/**
 * 配置文件下载成功
 */
class DownloadSuccess(
    private val callback: (JSONObject) -> Unit,
    private val vpnRunning: Boolean,
    private val hotReloaded: Boolean,
    private val configFile: File,
    private val downloadedFile: File
) {
    fun run() {
        val result = JSONObject().apply {
            put("success", true)
            put("skipped", false)
            put("vpnRunning", vpnRunning)
            put("hotReloaded", hotReloaded)
            // hotReloaded takes precedence, so it yields the no-restart message even when
            // vpnRunning is false.
            put("message", when {
                hotReloaded -> "配置已下载并热重载，无需重启 VPN"
                vpnRunning -> "配置已下载，但热重载失败，需要重启 VPN"
                else -> "配置文件下载成功"
            })
            put("configPath", configFile.absolutePath)
            put("configSize", downloadedFile.length())
        }
        callback(result)
    }
}
