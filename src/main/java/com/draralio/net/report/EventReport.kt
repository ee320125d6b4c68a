/*
 * Builds one signed analytics report. Device and app fields are captured when the object is
 * constructed. initData then merges them with a timestamp, network fields and the caller's pairs
 * into a key-sorted map and adds an md5 signature under m. Instances are pooled: take one from
 * EventPool.getEventReport, call initData, and call releaseEvent when finished. The reset applied
 * when an instance leaves the pool clears the map and url.
 */
package com.draralio.net.report

import com.draralio.common.AppConfig
import com.draralio.common.udid.FSDevice
import com.draralio.common.udid.FSDigest
import com.draralio.net.Config
import com.draralio.net.rest.AbstractRest
import java.util.TreeMap

class EventReport {
    /**
     * 本次事件发生的时间戳
     */
    var time = 0L
    var url = ""
        set(value) {
            // The setter prefixes Config.reportUrl, so assigning "video/videoshow" stores
            // reportUrl followed by that path, and reset's "" leaves just reportUrl.
            field = Config.reportUrl + value
        }
    /**
     * 本次上报的数据
     */
    var reportMap: TreeMap<String, Any>? = null

    /**
     * These values are read once, at construction, so a pooled instance keeps the uid and loadid
     * it had when it was first built.
     */
    private val params = mutableMapOf<String, Any>().apply {
        this["app"] = Config.appType // 应用类型
        this["mac"] = Config.mac.toUpperCase() // 必填，mac地址
        this["rver"] = "1" // 数据格式版本号
        this["ver"] = AppConfig.versionName // 必填，版本号
        this["udid"] = AbstractRest.udid
        this["sid"] = AppConfig.channel // 应用市场 channel ID
        this["model"] = FSDevice.OS.getModel() ?: ""
        this["uid"] = AppConfig.userEntity.userID
        this["loadid"] = AppConfig.loadID
    }

    var isClose = false

    /**
     * 初始化必要参数
     */
    fun initData(vararg pairs: Pair<String, Any>): EventReport {
        // Any exception is swallowed and the report is still returned, possibly with a partly
        // filled, unsigned map. Caller pairs are added last, so they override default fields with
        // the same key.
        try {
            time = System.currentTimeMillis()

            //初始排序用
            reportMap = TreeMap<String, Any> { key1, key2 ->
                key1.compareTo(key2)
            }
            // 全部必要参数
            reportMap?.putAll(params)
            //数据发生时间戳，单位毫秒
            reportMap?.put("sn", System.currentTimeMillis())
            //网络运营商
            reportMap?.put("telecom", FSDevice.Network.getOperation(AppConfig.appContext).id)
            //不同的网络对应的id
            reportMap?.put("nt", FSDevice.Network.getDetailType(AppConfig.appContext).id)
            //拿出方法传入进来的map参数
            reportMap?.putAll(pairs)
            //加签：前缀 + 按key排序的key=value + 后缀，取md5
            val md5 = StringBuilder("SIGN_PREFIX_PLACEHOLDER").apply {
                // The TreeMap yields entries in ascending key order, so for keys a and b the
                // signed text is prefix + "a=..." + "b=..." + suffix, with no separators.
                for (entry: MutableMap.MutableEntry<String, Any> in reportMap!!) {
                    append("${entry.key}=${entry?.value?.toString() ?: ""}")
                }
                append("SIGN_SUFFIX_PLACEHOLDER")
            }.run {
                FSDigest.md5(this.toString())
            }
            // m is stored after the digest is computed, so the signature never covers itself.
            reportMap?.put("m", md5)
        } catch (e: Exception) {
        }
        return this
    }

    fun releaseEvent() {
        // Nothing is cleared here; the reset happens when EventPool hands the object out again.
        EventPool.reportQueue.offer(this)
    }

    /**
     * time and the construction-time params are left as they are, and url becomes Config.reportUrl
     * through its setter.
     */
    fun reset(): EventReport {
        reportMap?.clear()
        reportMap = null
        isClose = false
        url = ""
        return this
    }
}
