/*
 * Suspend click action that starts ContentAgreementActivity through the context of the Anko UI it
 * was built with, without involving the presenter.
 */
package com.draralio.ace.selectMusic

import android.support.v4.app.Fragment
import android.view.View

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.startActivity

internal class OpenContentAgreementAction(private val ui: AnkoContext<Fragment>) {

    suspend operator fun invoke(scope: CoroutineScope, view: View) {
        ui.ctx.startActivity<ContentAgreementActivity>()
    }

}
