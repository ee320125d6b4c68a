/*
 * Callback that passes a selected integer id to the presenter's onMagicChange.
 */
package com.draralio.ace.buildVideo.record

internal class MagicChangeListener(
        private val presenter: RecordPresenter
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        presenter.onMagicChange(id)
    }
}
