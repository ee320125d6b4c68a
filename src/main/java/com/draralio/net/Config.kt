package com.draralio.net

import com.draralio.common.AppConfig
import com.draralio.common.udid.FSDevice

class Config {
    companion object {

        // The system property ace.api.url, when set, points all four at one server (the local one in stubs/server)
        private val apiUrl: String? = System.getProperty("ace.api.url")
        //基础数据接口
        val baseUrl = apiUrl ?: "https://core-api.example/"
        val baseCoreUrl =   apiUrl ?: "https://core-api.example/"
        val baseNewUrl = apiUrl ?: "https://new-api.example/"
        //数据上报
        val reportUrl = apiUrl ?: "http://data-report.example/"

        val appType = "gaoshou_a"
        /**
         * Lazy runs once: if appContext is still null on first access, the empty string is kept
         * for the process.
         */
        val mac by lazy {
            AppConfig.appContext?.let {
                return@let FSDevice.Wifi.getMacAddress(it)
            } ?: ""

        }
    }
}
