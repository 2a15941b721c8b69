// Stand-in for the Crisp chat SDK (not served by any registry): keeps the values it is given.
package im.crisp.client

import android.content.Context

object Crisp {
    var websiteId: String? = null
        private set
    var userEmail: String? = null
        private set
    var userNickname: String? = null
        private set
    var userPhone: String? = null
        private set

    fun configure(context: Context, websiteId: String) {
        this.websiteId = websiteId
    }

    fun setUserEmail(email: String) {
        userEmail = email
    }

    fun setUserNickname(nickname: String) {
        userNickname = nickname
    }

    fun setUserPhone(phone: String) {
        userPhone = phone
    }

    fun resetChatSession(context: Context) {
        userEmail = null
        userNickname = null
        userPhone = null
    }
}
