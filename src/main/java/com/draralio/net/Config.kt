package com.draralio.net

import com.draralio.common.AppConfig
import com.draralio.common.udid.FSDevice

class Config {
    companion object {

        //基础数据接口
        val baseUrl = "https://core-api.example/"
        val baseCoreUrl =   "https://core-api.example/"
        val baseNewUrl = "https://new-api.example/"
        //数据上报
        val reportUrl = "http://data-report.example/"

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
