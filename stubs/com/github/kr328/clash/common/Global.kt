// Stand-in for the proxy core's common library (not served by any registry): keeps the application.
package com.github.kr328.clash.common

import android.app.Application

object Global {
    lateinit var application: Application
        private set

    fun init(application: Application) {
        this.application = application
    }
}
