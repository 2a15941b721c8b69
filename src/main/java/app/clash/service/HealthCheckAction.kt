/*
 * Passes the group name straight to IClashManager.healthCheck and adds nothing else.
 */
package app.clash.service

import com.github.kr328.clash.service.remote.IClashManager

internal suspend fun healthCheckAction(groupName: String, clash: IClashManager) {
    clash.healthCheck(groupName)
}
