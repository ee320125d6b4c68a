/*
 * Hosts login fragments in one frame container and hands back presses and countdown start and stop
 * calls to its presenter.
 */
package com.draralio.ace.login

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import org.jetbrains.anko.frameLayout

class LoginActivity : BaseActivity() {

    val presenter by lazy { LoginPresenter(this) }

    override fun initData() {
        presenter.initData()
    }

    override fun createView() {
        frameLayout {
            id = R.id.container
        }
    }

    override fun onBackPressed() {
        // Default back handling and hiding the soft keyboard run only when the presenter returns
        // false.
        if (!presenter.onBackPressed()) {
            super.onBackPressed()
            hideSoftInput()
        }
    }

    fun startTask(start: () -> Unit, doing: (Long) -> Unit, complete: () -> Unit) = presenter.startTask(start, doing, complete)

    fun stopTask() = presenter.stopTask()
}
