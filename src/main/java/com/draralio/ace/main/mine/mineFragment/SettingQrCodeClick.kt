/*
 * Extension on MineFragment that forwards to the presenter's jumpToQRCode call.
 */
package com.draralio.ace.main.mine.mineFragment

fun MineFragment.settingQrCodeClick() {
    presenter.jumpToQRCode()
}
