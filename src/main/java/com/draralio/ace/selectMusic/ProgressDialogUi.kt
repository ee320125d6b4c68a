/*
 * Builds the layout for a progress dialog with Anko: a vertical panel centred in a relative
 * layout, holding a CycleProgressBar above a short text caption. Building the layout also stores
 * the progress bar in the fragment's progressView field. The fragment therefore holds a reference
 * to the bar from the most recently built layout.
 */
package com.draralio.ace.selectMusic

import android.graphics.Color
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.Gravity

import com.draralio.ace.R
import com.draralio.widget.CycleProgressBar

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

internal class ProgressDialogUi(private val fragment: SelectMusicFragment): (AnkoContext<Fragment>) -> Unit {

    override fun invoke(ui: AnkoContext<Fragment>): Unit = with(ui) {
        relativeLayout {
            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                verticalPadding = dip(14)
                backgroundResource = R.drawable.background_black_transparent_round9

                // Theme 0 makes ankoView create the bar with the plain context. The init block
                // below runs before lparams sizes the bar to 40 by 40 dp.
                ankoView({ CycleProgressBar(it) }, 0) {
                    id = R.id.music_dialog_progress

                    percent = 0
                    textSize = 10f
                    progressColor = ContextCompat.getColor(context, R.color.white)
                    progressWith = dip(3)
                }.lparams(dip(40), dip(40)).let {
                    // lparams returns the same bar, so let hands the configured view itself to the
                    // fragment.
                    fragment.progressView = it
                }

                textView("资源准备中") {
                    textSize = 12f
                    textColor = Color.WHITE
                }.lparams {
                    topMargin = dip(10)
                }
            }.lparams(dip(120), wrapContent) {
                centerInParent()
            }
        }
    }

}
