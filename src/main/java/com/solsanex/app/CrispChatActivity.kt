/*
 * Shows the chat screen by setting activity_crisp_chat as the whole content of a plain Activity.
 */
package com.solsanex.app

import android.app.Activity
import android.os.Bundle

/**
 * Crisp 客服聊天界面
 */
class CrispChatActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crisp_chat)
    }
}
