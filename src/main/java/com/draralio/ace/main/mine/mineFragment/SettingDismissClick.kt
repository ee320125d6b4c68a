/*
 * Extension letting MineFragment close its dialog by delegating to its presenter.
 */
package com.draralio.ace.main.mine.mineFragment

fun MineFragment.settingDismissClick(){
    presenter.dismissDialog()
}
