package com.draralio.ace

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.entity.UserEntity
import com.draralio.common.put
import com.draralio.common.udid.FSDevice
import com.draralio.dblib.AceDatabaseOpenHelper
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.entity.UserInfoEntity
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.UserRest
import com.draralio.player.media.MediaPool
import com.draralio.stubserver.StubServer
import org.greenrobot.eventbus.EventBus
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers

/**
 * Shared test support. `@get:Rule val app = AppRule()` starts the local server with fresh state before each
 * test and, after it, closes the activities it built, releases the players, logs out and drops the database helper
 * (static state outlives a test).
 */
class AppRule : ExternalResource() {
    val controllers = mutableListOf<ActivityController<out Activity>>()
    val app get() = RuntimeEnvironment.getApplication() as Ace

    override fun before() {
        StubServer.start()
        AppConfig.screenWidth = 0 // kept once a process: read again from this test's display
        AppConfig.screenHeight = 0
    }

    override fun after() {
        controllers.reversed().forEach { runCatching { it.close() } }
        MediaPool.releasePool() // as the app does on exit: a late answer of a player left preparing can't start it (and pause the next test's)
        runCatching { settle() } // calls and coroutines still running reach this test's server and database, not the next test's
        AppConfig.userEntity = UserEntity()
        FSDevice.hasChecked = false
        // the database helper is a singleton: the next test opens its own database
        runCatching { AceDatabaseOpenHelper.getInstance(app).close() }
        ReflectionHelpers.setStaticField(AceDatabaseOpenHelper::class.java, "instance", null)
    }

    /** Builds and shows the activity the intent names (or the manifest resolves it to), as Android starts it. */
    fun open(intent: Intent): ActivityController<out Activity> {
        @Suppress("UNCHECKED_CAST")
        val c = Class.forName(intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name) as Class<Activity>
        return Robolectric.buildActivity(c, intent).setup().also { controllers.add(it) }
    }

    /** Builds the activity the app started last (the intent it handed to startActivity). */
    fun follow(): Activity = open(shadowOf(app).nextStartedActivity ?: error("no activity was started")).get()

    /** The launcher intent from the manifest → SplashActivity → (after its 1.5 s) the activity it starts. */
    fun launch(): Activity {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        await { shadowOf(app).peekNextStartedActivity() != null }
        return follow()
    }

    /** Puts the device on Wi-Fi (Robolectric starts it on mobile data, where players ask before playing). */
    fun wifi() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))

    /** Stores the privacy consent as the app's dialog does (MainActivity.onUserAgree), without the dialog. */
    fun consent() {
        app.put(PreferenceKey.USER_PRIVACY, true)
        FSDevice.hasChecked = true
    }

    /** Runs the Application's onCreate again, as a new process would (with the preferences stored now). */
    fun restart() {
        ReflectionHelpers.getField<MutableList<*>>(app, "mActivityLifecycleCallbacks").clear()
        app.onCreate()
    }

    /** Logs in a seed user by phone: the code request and login REST calls, then the user info stored as the login screen stores it. */
    fun login(phone: String = "13800000002"): UserEntity {
        var user: UserEntity? = null
        UserRest.instance.getCode(mutableMapOf("phone" to phone))
        await { StubServer.state.codes[phone] != null }
        UserRest.instance.loginUser(mutableMapOf("phone" to phone, "code" to StubServer.state.codes[phone]!!), { login ->
            CommonRest.instance.getData<UserInfoEntity>("user/info/v1", mapOf("user_id" to login.data!!.userID), {
                user = it.data!!.apply { yltoken = login.data!!.yltoken }
            })
        })
        await { user != null }
        AppConfig.userEntity = user!!
        EventBus.getDefault().post(EventMessage(EventType.LOGIN_SUCCESS))
        return user!!
    }
}

/**
 * Runs the main looper, its clock moving on 20 ms a turn, while background threads (Dispatchers.IO, doAsync,
 * OkHttp) answer, until condition holds; about timeoutMs of real time. Delays (Handler, coroutine delay) follow
 * the looper's clock; System.currentTimeMillis() stays real time.
 */
fun await(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    var left = timeoutMs / 5
    while (!condition()) {
        check(left-- > 0) { "timed out" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
    }
}

/** Starts a call that answers through the callback it is handed, and awaits that answer. */
fun <T> answer(call: ((T) -> Unit) -> Unit): T {
    var result: T? = null
    call { result = it }
    await { result != null }
    return result!!
}

/** Lets ms of the app's time pass the same way (delayed posts and background answers run). */
fun pass(ms: Long) = repeat((ms / 20).toInt()) {
    Thread.sleep(5)
    shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
}

/**
 * Waits until the app's background tasks (anko doAsync, and coroutines on Dispatchers.IO/Default, read off
 * their scheduler's state) are done, then runs what they handed to the main thread.
 */
fun settle() {
    val executor = ReflectionHelpers.getStaticField<java.util.concurrent.ThreadPoolExecutor>(Class.forName("org.jetbrains.anko.AsyncKt"), "executor")
    val coroutines = ReflectionHelpers.getField<Any>(Dispatchers.Default, "coroutineScheduler")
    await { executor.activeCount == 0 && executor.queue.isEmpty() && coroutines.toString().let {
        "CPU = 0, blocking = 0" in it && "global CPU queue size = 0, global blocking queue size = 0" in it } }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The views of every window shown (activities, dialogs, popups), topmost first; none of a finishing activity. */
fun windows(): List<View> = ReflectionHelpers.getField<List<View>>(
        ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews")
        .reversed().filter { it.activity?.isFinishing != true }

/** The activity whose window (its own or its dialog's) shows this view. */
val View.activity: Activity? get() {
    var c: Context? = if (rootView.javaClass.simpleName == "DecorView") ReflectionHelpers.getField<Window>(rootView, "mWindow").context else context
    while (c is ContextWrapper && c !is Activity) c = c.baseContext
    return c as? Activity
}

fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

/** The shown TextView whose text is this, or null. */
fun findText(text: String): TextView? = windows().asSequence().flatMap { it.all() }
        .filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

/** Clicks the shown view with this text, or the nearest parent that takes the tap, and lets its handler run. */
fun click(text: String) {
    var view: View = findText(text) ?: error("no view shows \"$text\"")
    while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
    check(view.performClick())
    shadowOf(Looper.getMainLooper()).idle()
}
