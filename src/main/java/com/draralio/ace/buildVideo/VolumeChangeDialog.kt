/*
 * Shows a bottom dialog with three seek bars (soundtrack, music, audio) whose every change is
 * pushed straight to the presenter, so volume edits are heard live. The fields lastOriginal,
 * lastMusic and lastAudio hold the confirmed baseline, and the dismiss listener always re-sends
 * them followed by completeVolume. The confirm button copies the current seek positions into that
 * baseline before dismissing, while the cancel button dismisses without touching it, so the live
 * edits are rolled back. updateProgress seeds both the seek bars and the baseline, and it needs
 * createView to have run first.
 */
package com.draralio.ace.buildVideo

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.SeekBar

import com.draralio.ace.R
import com.draralio.ace.dialog.BottomDialog

import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.seekBar
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onSeekBarChangeListener

class VolumeChangeDialog(context: Context, theme:Int = R.style.Dialog_Bottom_transparent,val presenter: BuildVideoPresenter<*>) : BottomDialog(context,theme) {

    /**
     * Until updateProgress or the confirm button sets these, they stay 0, so a dismiss sends 0 for
     * every channel even though the bars start at 40.
     */
    private var lastOriginal: Int = 0
    private var lastAudio: Int = 0
    private var lastMusic: Int = 0
    /**
     * The seek bars are assigned only inside createView; reading them earlier, for example from
     * updateProgress, throws UninitializedPropertyAccessException.
     */
    private lateinit var musicSeek: SeekBar
    private lateinit var audioSeek: SeekBar

    private lateinit var originalSeek: SeekBar

    init {
        // On dismiss, apply the last confirmed volumes (reverts live changes unless confirmed)
        setOnDismissListener {
            presenter.audioVolumeChange(lastAudio)
            presenter.originalVolumeChange(lastOriginal)
            presenter.musicVolumeChange(lastMusic)
            // Runs only after all three channel values have been re-applied, so the presenter sees
            // the final set before completing.
            presenter.completeVolume()
        }
    }

    override fun createView(context: Context): View {
        return context.verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            backgroundColorResource = R.color.black_transparent
            linearLayout{
                textView(R.string.edit_volume_soundtrack){
                    textSize = 13f
                    textColor = Color.WHITE
                }.lparams{
                    width = dip(41)
                    height = wrapContent
                    leftMargin = dip(15)
                }
                originalSeek = seekBar {
                    id = R.id.edit_volume_seek_original
                    // Progress runs 0..79 (80 steps) and starts at 40. The raw value is handed to
                    // the presenter unscaled, so the presenter defines what a step means.
                    max = 79; progress = 40
                    onSeekBarChangeListener {
                        // The fromUser flag is ignored, so programmatic changes also reach the
                        // presenter. SeekBar fires this when updateProgress sets a different
                        // value.
                        onProgressChanged { _, progress, _ ->
                            presenter.originalVolumeChange(progress)
                        }
                    }
                }.lparams{
                    width = matchParent
                }

            }.lparams{
                width = matchParent
                topMargin = dip(47)
            }
            linearLayout{
                textView(R.string.edit_volume_music){
                    textSize = 13f
                    textColor = Color.WHITE
                }.lparams{
                    width = dip(41)
                    height = wrapContent
                    leftMargin = dip(15)
                }
                musicSeek = seekBar {
                    id = R.id.edit_volume_seek_music
                    max = 79
                    progress = 40
                    onSeekBarChangeListener {
                        onProgressChanged { _, progress, _ ->
                            presenter.musicVolumeChange(progress)
                        }
                    }
                }.lparams{
                    width = matchParent
                }
            }.lparams{
                width = matchParent
                topMargin = dip(45)
            }
            linearLayout{
                textView(R.string.edit_volume_audio){
                    textSize = 13f
                    textColor = Color.WHITE
                }.lparams{
                    width = dip(41)
                    height = wrapContent
                    leftMargin = dip(15)
                }
                audioSeek = seekBar {
                    id = R.id.edit_volume_seek_audio
                    max = 79
                    progress = 40
                    onSeekBarChangeListener {
                        onProgressChanged { _, progress, _ ->
                            presenter.audioVolumeChange(progress)
                        }
                    }
                }.lparams{
                    width = matchParent
                }

            }.lparams{
                width = matchParent
                topMargin = dip(45)
            }
            relativeLayout{
                textView("音量"){
                    textColor = Color.WHITE
                    textSize=16f
                }.lparams{
                    centerInParent()
                }
                imageView{
                    setPadding(5,5,5,5)
                    onClick {
                        // Captures the positions before dismiss(), so the dismiss listener
                        // re-applies them instead of the older baseline.
                        lastAudio = audioSeek.progress
                        lastMusic = musicSeek.progress
                        lastOriginal = originalSeek.progress
                        dismiss()
                    }
                    imageResource = R.mipmap.icon_ok_gray
                }.lparams{
                    centerVertically()
                    alignParentRight()
                }
                imageView{
                    setPadding(5,5,5,5)
                    // Leaves the baseline unchanged, so the dismiss listener restores the values
                    // from before the live edits.
                    onClick {
                        dismiss()
                    }
                    imageResource = R.mipmap.icon_cancel
                }.lparams{
                    width = dip(30)
                    height = dip(30)
                    centerVertically()
                }
            }.lparams{
                width = matchParent
                height = dip(20)
                topMargin = dip(46)
                bottomMargin = dip(21)
            }
        }
    }

    /**
     * Sets each channel's position and enabled state, then records the three positions as the
     * confirmed baseline. It returns the dialog so calls can be chained. For example,
     * updateProgress(20, 60, 40, musicEnabled = false) moves the soundtrack bar to 20 and the
     * music bar to 60 and locks the music bar. The audio bar keeps 40, so no change event fires
     * for it. A later cancel re-sends 20/60/40.
     */
    fun updateProgress(originalProgress:Int,musicProgress:Int,audioProgress:Int,originalEnabled:Boolean =true,musicEnabled:Boolean=true,audioEnabled:Boolean=true):VolumeChangeDialog{
        originalSeek.progress = originalProgress
        originalSeek.isEnabled = originalEnabled
        musicSeek.progress = musicProgress
        musicSeek.isEnabled = musicEnabled
        audioSeek.progress = audioProgress
        audioSeek.isEnabled = audioEnabled
        saveLastProgress(originalProgress, musicProgress, audioProgress)
        return this
    }

    /**
     * Only writes the baseline fields; the seek bars and the presenter are not touched here.
     */
    private fun saveLastProgress(originalProgress: Int, musicProgress: Int, audioProgress: Int) {
        lastOriginal = originalProgress
        lastMusic = musicProgress
        lastAudio = audioProgress
    }
}
