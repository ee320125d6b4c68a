/*
 * Drives the login screen. It places the WeChat login fragment into the activity's container and
 * finishes the activity when back is pressed on the last back-stack entry. It also runs one
 * 120-second countdown coroutine at a time on the main thread. timeTask and startTime are state
 * shared by startTask, stopTask and onBackPressed.
 */
package com.draralio.ace.login

import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.login.inputPhone.WechatLoginFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LoginPresenter(private val activity: LoginActivity) : BasePresenter(activity) {
    var timeTask: Job? = null
    private val wechatLoginFragment = WechatLoginFragment()
    var startTime = 0L

    fun initData() {
        showItemFragment(wechatLoginFragment)
    }

    /**
     * 布局入场
     */
    private fun showItemFragment(fragment: BaseFragment) {
        // The fragment replaces whatever is in the container the activity built in createView, so
        // createView must run before initData.
        activity.supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                    R.anim.dialog_bottom_enter,
                    R.anim.dialog_top_exit,
                    R.anim.dialog_top_enter,
                    R.anim.dialog_bottom_exit
            )
            replace(R.id.container, fragment, fragment.fragmentTag)
            addToBackStack(fragment.fragmentTag)
            commitAllowingStateLoss()
        }
    }

    fun onBackPressed(): Boolean {
        // One entry or fewer means only the first fragment is left, so the countdown is cancelled
        // before the activity finishes.
        if (activity.supportFragmentManager.backStackEntryCount <= 1) {
            timeTask?.cancel()
            activity.finish()
        }
        return false
    }

    fun startTask(start: () -> Unit, doing: (Long) -> Unit, complete: () -> Unit) {
        // A start request while a countdown is still running is ignored, and start() is not called
        // for it; stopTask clears the job so a new one can begin.
        if (timeTask == null || timeTask!!.isCompleted) {
            start()
            startTime = System.currentTimeMillis()
            // Ticks every 500 ms, reporting the seconds left of a 120 s countdown
            timeTask = GlobalScope.launch(Dispatchers.Main) {
                while (true) {
                    if (!isActive) {
                        return@launch
                    }
                    delay(500)
                    // Integer division floors the elapsed seconds: after 30700 ms this gives 120 -
                    // 30 = 90.
                    var delTime = 120 - (System.currentTimeMillis() - startTime) / 1000
                    if (delTime <= 0)
                        delTime = 0
                    doing(delTime)
                    if (delTime == 0L) {
                        // Cancelling makes the next isActive check end the loop, and nulling the
                        // job lets startTask begin afresh.
                        timeTask?.cancel()
                        timeTask = null
                        complete()
                    }
                }
            }
        }
    }

    fun stopTask() {
        timeTask?.cancel()
        timeTask = null
    }
}
