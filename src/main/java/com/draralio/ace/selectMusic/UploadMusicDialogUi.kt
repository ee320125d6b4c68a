/*
 * Builds the upload-music dialog as an Anko view tree: a full outer RelativeLayout with a
 * 341x350dp panel centred horizontally inside it. The panel stacks a title, a subtitle, two
 * single-line inputs for a music name and a URL (each with a 1px divider), a submit button and an
 * HTML-styled agreement text. Every click is passed to a small action object, called as
 * action(this, view). The two EditTexts are stored on the given SelectMusicFragment, so after each
 * createView call its fields hold the inputs of the newest panel.
 */
package com.draralio.ace.selectMusic

import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.app.Fragment
import android.text.Html
import android.view.Gravity
import com.draralio.ace.R
import com.draralio.widget.LineView
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.button
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

internal class UploadMusicDialogUi(private val fragment: SelectMusicFragment)
    : AnkoComponent<Fragment>
{
    /**
     * Children are placed with below() by resource id, so each referenced view must have its id
     * set inside its own builder block.
     */
    override fun createView(ui: AnkoContext<Fragment>) = with(ui) {
        relativeLayout {
            relativeLayout {
                // The panel itself takes clicks through UploadDialogEmptyAction; the `it!!` here
                // and in the other handlers throws if the click delivers a null view.
                onClick { UploadDialogEmptyAction()(this, it!!) }
                backgroundResource = R.mipmap.background_upload_music

                val cancelImage = imageView {
                    imageResource = R.mipmap.icon_cancel
                    padding = dip(2)
                    onClick { DismissUploadAction(fragment)(this, it!!) }
                }.lparams(dip(15), dip(15)) {
                    topMargin = dip(13)
                    rightMargin = dip(11)
                    alignParentRight()
                }

                val titleText = textView {
                    id = R.id.upload_music_dialog_title
                    textSize = 22f
                    typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    textColor = Color.BLACK
                    setText(R.string.recommend_music)
                }.lparams(wrapContent, wrapContent) {
                    topMargin = dip(25)
                    centerHorizontally()
                }

                textView {
                    id = R.id.upload_music_dialog_small_title
                    textSize = 11f
                    textColorResource = R.color.color_999
                    singleLine = true
                    gravity = Gravity.CENTER
                    setText(R.string.upload_music_small_title)
                }.lparams(matchParent, wrapContent) {
                    below(titleText)
                    topMargin = dip(6)
                }

                val musicNameEdit = editText {
                    hintResource = R.string.input_music_name
                    textSize = 15f
                    singleLine = true
                    id = R.id.upload_music_dialog_music_name
                    background = null
                }.lparams(matchParent, wrapContent) {
                    below(R.id.upload_music_dialog_small_title)
                    leftMargin = dip(29)
                    rightMargin = dip(29)
                    topMargin = dip(26)
                }

                // The fragment holds this reference, so any fragment code that reads the music
                // name gets the current view's text.
                fragment.editMusicName = musicNameEdit

                // Theme 0 makes ankoView build the LineView with the plain context, without a
                // theme wrapper.
                ankoView({ LineView(it) }, theme = 0) {
                    backgroundResource = R.color.color_E3
                }.lparams(matchParent, 1) {
                    below(R.id.upload_music_dialog_music_name)
                    leftMargin = dip(29)
                    rightMargin = dip(29)
                }

                // The URL field anchors to the name field rather than to the divider, and its 28dp
                // top margin leaves room for that 1px line in the gap.
                val musicUrlEdit = editText {
                    hintResource = R.string.input_music_url
                    textSize = 15f
                    id = R.id.upload_music_dialog_music_url
                    background = null
                    singleLine = true
                }.lparams(matchParent, wrapContent) {
                    below(R.id.upload_music_dialog_music_name)
                    leftMargin = dip(29)
                    rightMargin = dip(29)
                    topMargin = dip(28)
                }
                fragment.editMusicUrl = musicUrlEdit

                ankoView({ LineView(it) }, theme = 0) {
                    backgroundResource = R.color.color_E3
                }.lparams(matchParent, 1) {
                    below(R.id.upload_music_dialog_music_url)
                    leftMargin = dip(29)
                    rightMargin = dip(29)
                }

                button {
                    textSize = 15f
                    textColor = Color.WHITE
                    id = R.id.upload_music_dialog_confirm
                    // UploadMusicAction gets the fragment, which is where the name and URL
                    // EditTexts were stored above.
                    onClick { UploadMusicAction(fragment)(this, it!!) }
                    backgroundResource = R.drawable.background_coloraccent_round3
                    setText(R.string.submit)
                }.lparams(matchParent, dip(40)) {
                    leftMargin = dip(29)
                    rightMargin = dip(29)
                    // The button sits 27dp below the URL field, and the 1px URL divider lies
                    // inside that gap.
                    below(R.id.upload_music_dialog_music_url)
                    topMargin = dip(27)
                }

                textView {
                    id = R.id.upload_music_dialog_content
                    // Markup in the protocol string resource is turned into styled spans before it
                    // is shown.
                    text = Html.fromHtml(resources.getString(R.string.upload_music_protocol))
                    textSize = 11f
                    textColorResource = R.color.color_87
                    gravity = Gravity.CENTER
                    horizontalPadding = dip(44)
                    // Adds 5dp of extra space between lines with a multiplier of 1, so wrapped
                    // agreement text stays evenly spaced.
                    setLineSpacing(dip(5).toFloat(), 1f)
                    // This action receives the AnkoContext instead of the fragment.
                    onClick { OpenContentAgreementAction(ui)(this, it!!) }
                }.lparams(matchParent, wrapContent) {
                    below(R.id.upload_music_dialog_confirm)
                    topMargin = dip(21)
                }
            }.lparams(dip(341), dip(350)) {
                centerHorizontally()
            }
        }
    }
}
