/*
 * Process-wide app state kept in a companion object; initConfig must run first, because nearly
 * every getter reads appContext and falls back to a default while it is null. Most properties
 * lazily load from preferences through the Context get helper on first read and write back through
 * put, so each backing field caches a stored value. userEntity and thinkData are stored as Gson
 * JSON. Assigning userEntity updates isLogin, which posts LOGIN_CHANGE on the default EventBus.
 * The lazy-delegated values DEBUG, versionCode and isFirst are fixed after their first read.
 */
package com.draralio.common

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.meituan.android.walle.WalleChannelReader
import com.draralio.common.entity.InitConfig
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.udid.Preference
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import org.greenrobot.eventbus.EventBus
import java.util.UUID

// 全局配置
class AppConfig {

    companion object {
        /**
         * Restoring userEntity goes through its setter, so a stored user rewrites the same JSON,
         * sets isLogin and posts a login event during startup; Preference is initialised only
         * after appContext is set.
         */
        fun initConfig(context: Context) {
            startTime = System.currentTimeMillis()
            canPlay = false
            appContext = context.applicationContext
            context.get(PreferenceKey.USER_ENTITY, "")?.let {
                if (it.isNotEmpty()) {
                    val gson = gsonInstance
                    userEntity = gson.fromJson(it, UserEntity::class.java)
                }
            }
            Preference.instance().init(appContext)
        }

        @JvmStatic
        var appContext: Context? = null

        /**
         * If read before initConfig this caches false for the whole process.
         */
        val DEBUG: Boolean by lazy { appContext?.let { isApkDebug(it) } ?: false }

        fun isApkDebug(context: Context): Boolean {
            return try {
                val info = context.applicationInfo
                // True only for debuggable builds.
                info.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            } catch (e: Exception) {
                false
            }
        }

        /**
         * A read before initConfig, or a failed package lookup, locks in 200.
         */
        val versionCode: Int by lazy { appContext?.let { initCode(it) } ?: 200 }

        fun initCode(context: Context): Int {
            return try {
                val manager = context.packageManager
                val info = manager.getPackageInfo(context.packageName,
                    PackageManager.GET_CONFIGURATIONS
                )
                info.versionCode
            } catch (e: Throwable) {
                200
            }
        }

        /**
         * True when there is no context or no stored value.
         */
        val isFirst: Boolean by lazy {
            appContext?.let {
                it.get(PreferenceKey.IS_FIRST, true) ?: true
            }?:true
        }

        /**
         * A new random id for each process load.
         */
        val loadID: String = UUID.randomUUID().toString()
        var reportOK = false

        /**
         * -1 marks "not loaded yet": the first read takes the stored index, or 1 if none is
         * stored, and caches it.
         */
        var cameraIndex: Int = -1 // 默认使用前置摄像头
            get() {
                if (field == -1) {
                    field = appContext?.let {
                        it.get(PreferenceKey.CAMERA_INDEX, 1)
                    }?: 1
                }
                return field
            }
            set(value) {
                field = value
                appContext?.put(PreferenceKey.CAMERA_INDEX, field)
            }

        var versionName: String = ""
            get() {
                // An empty field means "not loaded", so an app whose versionName is empty or null
                // queries the package manager on every read.
                if(field.isEmpty()) field = appContext?.let {
                    val manager = it.packageManager
                    val info = manager.getPackageInfo(it.packageName, 0)
                    info?.versionName ?: ""
                } ?: ""
                return field
            }

        var initConfig: InitConfig = InitConfig()

        var channel: String = ""
            get() {
                if (field == "") {
                    val value = appContext?.let {
                        // The stored CHANNEL wins; the channel read by WalleChannelReader is only
                        // the default passed to get.
                        it.get(PreferenceKey.CHANNEL, appContext?.let { context -> WalleChannelReader.getChannel(context) })
                    }
                    // The "draralio" fallback is not persisted, so a later read tries again.
                    field = value ?: "draralio"
                    if (value != null) appContext?.put(PreferenceKey.CHANNEL, value)
                }
                return field
            }

        var userEntity: UserEntity = UserEntity()
            set(value) {
                field = value
                // Logged in means a non-empty yltoken; every assignment posts an event through
                // isLogin, even if the state is unchanged.
                isLogin = field.yltoken.isNotEmpty()
                appContext?.put(PreferenceKey.USER_ENTITY, gsonInstance.toJson(value))
            }
            get() {
                // While the token is empty the stored JSON is parsed again on every read.
                if (field.yltoken.isEmpty()) {
                    val jsonEntity: String? = appContext?.let {
                        it.get(PreferenceKey.USER_ENTITY, "")
                    }
                    if (jsonEntity?.isNotEmpty() == true) field = gsonInstance.fromJson(jsonEntity, UserEntity::class.java)
                }
                return field
            }

        var screenWidth: Int = 0
            get() {
                // Width and height are filled together from displayMetrics and then cached, so
                // later size changes are not picked up.
                if (field == 0) appContext?.let {
                    val dm = it.resources.displayMetrics;
                    field = dm.widthPixels
                    screenHeight = dm.heightPixels
                }
                return field
            }

        var screenHeight: Int = 0
            get() {
                if (field == 0) appContext?.let {
                    val dm = it.resources.displayMetrics;
                    screenWidth = dm.widthPixels
                    field = dm.heightPixels
                }
                return field
            }

        var statusheight: Int = -1
            get() {
                if (field < 0) {
                    val resourceId = appContext?.let {
                        val resources = it.resources
                        resources?.getIdentifier("status_bar_height", "dimen", "android")
                    }
                    // When the dimen resource is not found the getter returns -1 without caching,
                    // so callers must handle a negative height.
                    if (resourceId == null || resourceId <= 0) return field
                    field = appContext?.let {
                        val resources = it.resources
                        resources?.getDimensionPixelSize(resourceId)
                    } ?: -1
                }
                return field
            }

        var tcid: String = ""
            get() {
                // An empty id is looked up in preferences again on each read.
                if (field.isEmpty()) field = appContext?.let {
                    it.get(PreferenceKey.TCID, "")
                } ?: ""
                return field
            }
            set(value) {
                field = value
                appContext?.put(PreferenceKey.TCID, field)
            }

        var isLogin: Boolean = false
            set(value) {
                field = value
                EventBus.getDefault().post(EventMessage(EventType.LOGIN_CHANGE))
            }

        var canPlay: Boolean = false

        var startTime: Long = 0

        var thinkData: ThinkEntity = ThinkEntity()
            get() {
                // Reload only happens when items is present but empty; a null data or items gives
                // null == true, which is false, so nothing is loaded.
                if (field.data?.items?.isEmpty() == true) {
                    val json: String? = appContext?.let {
                        it.get(PreferenceKey.THINK_ALL, "")
                    }
                    // Gson returns null for null or empty input, which the entity null check below
                    // covers.
                    val entity = gsonInstance.fromJson(json,
                        ThinkEntity::class.java)
                    val items = entity?.data?.items
                    if (entity != null && items != null && items.isNotEmpty()) field = entity
                }
                return field
            }
            set(value) {
                // Values with no items are ignored, so this setter cannot clear the cached or
                // stored data.
                if (value.data?.items?.isNotEmpty() == true) {
                    field = value
                    appContext?.put(PreferenceKey.THINK_ALL, gsonInstance.toJson(value))
                }
            }

    }
}
