/*
 * Builds a bottom dialog with two tabs: a filter list held in a VideoFxView and a beauty panel of
 * three 0–100 seek bars. Both panels sit stacked in one container, and tapping a title text swaps
 * which one is visible, recolours both titles and updates the centred caption. Seek-bar moves go
 * straight to progressChange, and filter clicks reach listener once updateView has wired it. The
 * cancel and OK icons both dismiss, which runs magicComplete; cancel first replays the stored
 * slider values and filter index, so the caller can undo live changes.
 */
package com.draralio.ace.buildVideo

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.dialog.BottomDialog
import com.draralio.ace.widget.VideoFxView

import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.seekBar
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onSeekBarChangeListener

class MagicDialog(context: Context, theme: Int = R.style.Dialog_Bottom_transparent,
                  private val listener: (Int) -> Unit, private val progressChange: (SeekBar, Int, Boolean) -> Unit,
                  private val magicComplete:()->Unit) : BottomDialog(context, theme) {

    /**
     * These are lateinit, so touching them before createView has built the layout throws
     * UninitializedPropertyAccessException; updateView, updateProgress and notifyItem must
     * therefore come after it.
     */
    private lateinit var videoFxView: VideoFxView
    private lateinit var beautyView: View

    private lateinit var magicTitle: TextView
    private lateinit var beautyTitle: TextView
    private lateinit var nowTitle: TextView

    private lateinit var strengthSeek: SeekBar
    private lateinit var whiteSeek: SeekBar
    private lateinit var reddenthSeek: SeekBar

    /**
     * Snapshot that cancel replays: lastIndex changes only in OK's handler, the three strengths
     * only in updateProgress. The 50 defaults match each seek bar's starting progress.
     */
    private var lastIndex: Int = 0
    private var lastStrength = 50
    private var lastwhite = 50
    private var lastReddenth = 50

    init {
        // Registered once at construction, so magicComplete runs on any dismissal, after cancel's
        // restore or OK's index capture alike.
        this.setOnDismissListener {
            magicComplete()
        }
    }

    override fun createView(context: Context): View = context.relativeLayout {

            backgroundColorResource = R.color.black_transparent
            // The filter tab starts in the accent colour and matches nowTitle's initial text; its
            // id anchors both the beauty title and the panel below.
            magicTitle = textView(R.string.record_filter) {
                textSize = 14f
                padding = dip(5)
                textColorResource = R.color.colorAccent
                id = R.id.record_filter_title
                onClick {
                    beautyTitle.textColorResource = R.color.color_999
                    textColorResource = R.color.colorAccent
                    beautyView.visibility = View.GONE
                    videoFxView.visibility = View.VISIBLE
                    nowTitle.textResource = R.string.record_filter
                }
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(20)
                leftMargin = dip(23)
            }

            beautyTitle = textView(R.string.record_beauty) {
                textSize = 14f
                padding = dip(5)
                id = R.id.record_beauty_title
                textColorResource = R.color.color_999
                onClick {
                    magicTitle.textColorResource = R.color.color_999
                    textColorResource = R.color.colorAccent
                    beautyView.visibility = View.VISIBLE
                    videoFxView.visibility = View.GONE
                    nowTitle.textResource = R.string.record_beauty
                }
            }.lparams(wrapContent, wrapContent) {
                // RIGHT_OF works only because the filter title was given this id above.
                addRule(RelativeLayout.RIGHT_OF, R.id.record_filter_title)
                leftMargin = dip(13)
                topMargin = dip(20)
            }

            relativeLayout {
                // theme = 0 makes Anko use the context as it is. The filter list and beautyView
                // share the top of this container with no position rules, so only their visibility
                // keeps them from overlapping.
                videoFxView = ankoView({ VideoFxView(it) }, theme = 0) {
                    id = R.id.record_videoFx
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(20)
                }

                beautyView = verticalLayout {
                    leftPadding = dip(15)
                    rightPadding = dip(18)
                    // Hidden at first, so the filter tab is the one shown on opening.
                    visibility = View.GONE

                    linearLayout {
                        textView(R.string.record_magic_microdermabrasion) {
                            textSize = 13f
                            textColor = Color.WHITE
                        }.lparams(dip(41), wrapContent)
                        // Range 0–100, starting at 50. Every change, whether from the user or from
                        // setProgress, goes to progressChange, and the Boolean argument tells the
                        // two apart; seekBar!! throws if the callback passes null.
                        strengthSeek = seekBar {
                            id = R.id.record_beauty_seek_strength
                            max = 100
                            progress = 50
                            onSeekBarChangeListener {
                                onProgressChanged { seekBar, i, b ->
                                    progressChange.invoke(seekBar!!, i, b)
                                }
                            }
                        }.lparams(matchParent, wrapContent)
                    }

                    linearLayout {
                        textView(R.string.record_magic_whitening) {
                            textSize = 13f
                            textColor = Color.WHITE
                        }.lparams(dip(41), wrapContent)
                        // Same wiring as strength; the SeekBar handed to progressChange carries
                        // this id, which is what separates the three sliders for the caller.
                        whiteSeek = seekBar {
                            id = R.id.record_beauty_seek_whitening
                            max = 100
                            progress = 50
                            onSeekBarChangeListener {
                                onProgressChanged { seekBar, i, b ->
                                    progressChange.invoke(seekBar!!, i, b)
                                }
                            }
                        }.lparams(matchParent, wrapContent)
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(22)
                    }

                    linearLayout {
                        textView(R.string.record_magic_rosy) {
                            textSize = 13f
                            textColor = Color.WHITE
                        }.lparams(dip(41), wrapContent)
                        // Third slider, again distinguished only by its id in progressChange.
                        reddenthSeek = seekBar {
                            id = R.id.record_beauty_seek_reddening
                            max = 100
                            progress = 50
                            onSeekBarChangeListener {
                                onProgressChanged { seekBar, i, b ->
                                    progressChange.invoke(seekBar!!, i, b)
                                }
                            }
                        }.lparams(matchParent, wrapContent)
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(22)
                    }

                }.lparams(matchParent, wrapContent)

                relativeLayout {
                    nowTitle = textView(R.string.record_filter) {
                        textSize = 16f
                        textColor = Color.WHITE
                    }.lparams {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }

                    imageView(R.mipmap.icon_cancel_xx) {
                        // This padding is in raw pixels, not dp like the dip() values around it.
                        padding = 6
                        // Cancel: restore the values that were last confirmed
                        onClick {
                            // SeekBar notifies its change listener when setProgress alters the
                            // value, so each restore also reaches progressChange with fromUser
                            // false. Example: after updateProgress(50, 50, 50) the user drags
                            // strength to 80; cancel sets it back to 50 and progressChange
                            // receives 50.
                            reddenthSeek.setProgress(lastReddenth)
                            whiteSeek.setProgress(lastwhite)
                            strengthSeek.setProgress(lastStrength)
                            // Re-applies the filter index saved by the last OK (0 if there was
                            // none) through the same callback a list click uses.
                            listener(lastIndex)
                            dismiss()
                        }
                    }.lparams(dip(23), dip(23)) {
                        leftMargin = dip(26)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                    }

                    imageView(R.mipmap.icon_ok_gray) {
                        padding = 5
                        onClick {
                            // Only the filter index is captured here; the slider values kept for
                            // cancel stay as updateProgress last set them.
                            lastIndex = videoFxView.nowIndex
                            dismiss()
                        }
                    }.lparams {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.CENTER_VERTICAL)
                        rightMargin = dip(20)
                        width = dip(26)
                        height = dip(26)
                    }

                }.lparams(matchParent, dip(36)) {
                    // Keeps the caption and icon bar pinned to the bottom of the 182dp panel,
                    // below the list or sliders.
                    addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    bottomMargin = dip(14)
                    topMargin = dip(15)
                }

            }.lparams(wrapContent, dip(182)) {
                topMargin = dip(12)
                // The panel sits below the title row, with a fixed 182dp height shared by the list
                // or sliders and the 36dp bottom bar.
                addRule(RelativeLayout.BELOW, R.id.record_filter_title)
            }

    }

    /**
     * Wires listener to list clicks and then loads the items. It returns this so calls can be
     * chained.
     */
    fun updateView(list: MutableList<MagicInfo>): MagicDialog {
        videoFxView.setOnItemClickListener(listener)
        videoFxView.updateView(list)
        return this
    }

    /**
     * Sets both the slider positions and the cancel snapshot, so a later cancel returns to exactly
     * these values. The slider writes also fire progressChange with fromUser false wherever a
     * value changes, and calling it with no arguments resets all three to 50.
     */
    fun updateProgress(strength: Int = 50, white: Int = 50, reddenth: Int = 50): MagicDialog {
        strengthSeek.progress = strength
        whiteSeek.progress = white
        reddenthSeek.progress = reddenth
        lastStrength = strength
        lastwhite = white
        lastReddenth = reddenth
        return this
    }

    fun notifyItem(position:Int){
        // Forwards the position to VideoFxView so that a single list entry can be refreshed
        // without reloading the whole list.
        videoFxView.notifyItem(position)
    }
}
