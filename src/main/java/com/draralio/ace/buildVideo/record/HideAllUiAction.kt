/*
 * Callback that asks the presenter to hide all UI, always passing false.
 */
package com.draralio.ace.buildVideo.record

internal class HideAllUiAction(private val presenter: RecordPresenter) : () -> Unit {
    override fun invoke() {
        presenter.hideAllUI(false)
    }
}
