/*
 * Builds, in code with Anko layouts, the screen where a recorded video is published: a title bar,
 * a cover thumbnail, a caption editor, rows for location, product link, challenge and lab entry,
 * draft and publish buttons, and a challenge suggestion list. The activity keeps references to the
 * views it creates and hands clicks, back presses, event messages and activity results to a
 * ReleasePresenter that is built lazily around this activity. The caption editor's TextWatcher
 * keeps colored AceForegroundColorSpan marks in step with the text. Type 1 spans mark the one #
 * topic and type 0 spans mark @ users, and the presenter is told about topic, title and user
 * changes as they happen.
 */
package com.draralio.ace.buildVideo.release

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.AceClickMovementMethod
import com.draralio.ace.utils.AceForegroundColorSpan
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.widget.AceEditText
import com.draralio.ace.widget.LoadFootView
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.UMengEventID

import org.jetbrains.anko.alignBottom
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * The lateinit view fields are assigned only inside createView, so reading any of them before
 * createView has run throws UninitializedPropertyAccessException.
 */
class ReleaseVideoActivity : BaseActivity() {
    /**
     * Created on first access, with this activity passed in; internal, so other code in the same
     * module can reach it.
     */
    internal val presenter by lazy { ReleasePresenter(this) }
    /**
     * Caption length as of the last afterTextChanged pass. The watcher returns early while the
     * length is unchanged, so span and selection changes that leave the length alone do not
     * trigger another topic parse. An edit that swaps text for the same number of characters is
     * also not parsed again.
     */
    private var titleLength = 0

    lateinit var challengeRecycle: RecyclerView
    lateinit var editText: EditText
    lateinit var goodTitle: TextView
    lateinit var goodPrice: TextView
    lateinit var locationText: TextView
    lateinit var tagContainer: TextView
    lateinit var callText: TextView
    lateinit var titleView: TitleView
    lateinit var coverImage: ImageView

    /**
     * Built on first access from this activity as context; its footView text is drawn gray.
     */
    val loadView by lazy {
        val context: Context = this
        context.ankoView({ LoadFootView(it) }, theme = 0) {
            footView.textColor = Color.GRAY
        }
    }

    /**
     * Built on first access, which happens when createView assigns it to the recycler; uses the
     * challenge history and load view holder factories and a click handler tied to this activity.
     */
    val challengeAdapter by lazy { HeadFootRecycleAdapter(null, ChallengeHistoryViewHolderFactory, null, LoadViewHolderFactory(this), ChallengeItemClickHandler(this)) }

    /**
     * The safe cast means a draft extra that is missing or is not a DraftInfo reaches the
     * presenter as null; the source string is null when that extra is absent.
     */
    override fun initData() {
        presenter.initData(intent.getSerializableExtra(ArgumentKey.DRAFT.value) as? DraftInfo, intent.getStringExtra(ArgumentKey.ACTIVITY_RELEASE_FROM.value))
    }

    /**
     * The sections are stacked under one another through below() on view ids: title, content,
     * location, product link, challenge and lab. The button bar is pinned to the parent bottom.
     * The recycler is added last, so it draws over the rows beneath the content area whenever it
     * is visible.
     */
    override fun createView() {
        relativeLayout {
            titleView = ankoView({ TitleView(it) }, theme = 0) {
                id = R.id.release_video_title
                titleText.textResource = R.string.releaseVideo
                click = { presenter.clickTitle(it) }
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }

            relativeLayout {
                id = R.id.release_content
                backgroundColorResource = R.color.color_8d_transparent
                leftPadding = dip(15)
                verticalPadding = dip(20)

                coverImage = imageView {
                    id = R.id.release_cover
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // Tapping the cover asks the presenter to open the preview.
                    onClick { presenter.jumpToPreview() }
                }.lparams(dip(91), dip(129))

                editText = ankoView({ AceEditText(it) }, theme = 0) {
                    backgroundDrawable = null
                    gravity = Gravity.TOP
                    hintResource = R.string.releaseVideo_edit_hint
                    hintTextColor = ContextCompat.getColor(context, R.color.white_transparent)
                    textSize = 14f
                    textColor = Color.WHITE
                    movementMethod = AceClickMovementMethod.getInstance()
                    // Keeps the cursor out of the middle of a colored span. When the selection
                    // start is past a span's first character and before its end, the cursor moves
                    // to the span end, unless the character at the cursor is '@'. Example: span
                    // "@ann" covers 3..7 and the cursor lands at 5; 5 < 7 and 4 <= 5, text[5] is
                    // 'n', so the cursor moves to 7.
                    setOnSelectChangeListener { selStart, selEnd ->
                        val spans = editText.text.getSpans(selStart, selEnd, AceForegroundColorSpan::class.java)
                        for (i in 0 until spans.size) {
                            if (selStart < editText.text.getSpanEnd(spans[i]) && editText.text.getSpanStart(spans[i]) + 1 <= selStart) {
                                if (editText.text[selStart] != '@')
                                    editText.setSelection(editText.text.getSpanEnd(spans[i]))
                            }
                        }
                    }
                    addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            // Guard against running again on the same length; see titleLength.
                            if (titleLength == editText.text.length) return
                            val str = editText.text.toString()
                            titleLength = str.length
                            // Only the first '#' in the caption is treated as the topic.
                            val nIndexStart = str.indexOf("#")
                            // No topic at all: every type 1 span is removed, and the whole caption
                            // becomes the title. The cursor is saved before onTitleChanged and put
                            // back after it. The challenge is then cleared and the suggestion list
                            // hidden.
                            if (nIndexStart == -1) {
                                val spans = editText.text.getSpans(0, editText.text.length, AceForegroundColorSpan::class.java)   // 没有话题时清除所有话题标签的颜色
                                spans.forEach {
                                    if (it.type == 1) {
                                        editText.text.removeSpan(it)
                                    }
                                }

                                val nowIndex = editText.selectionStart
                                presenter.onTitleChanged(str)
                                editText.setSelection(nowIndex)

                                presenter.clearChallenge()
                                presenter.showChallengeList(false)
                                return
                            }

                            // nIndexEnd is the inclusive index of the topic's last character, and
                            // a trailing space counts as part of it. Example: "hi #cat dog" gives
                            // start 3 and end 7, so the span covers "#cat ". With no space, "hi
                            // #cat" ends at 6, the final character.
                            var nIndexEnd = str.indexOf(" ", nIndexStart)     // 标签分隔开
                            if (nIndexEnd == -1)
                                nIndexEnd = str.length - 1

                            // 去除多余标签的颜色
                            val spans = editText.text.getSpans(nIndexStart, nIndexEnd + 1, AceForegroundColorSpan::class.java)
                            // Every span overlapping the topic range is checked. A type 1 span
                            // that does not cover exactly start..end+1 means the topic text
                            // changed, so the presenter's challenge is cleared. All type 1 spans
                            // are dropped so that a fresh one can be set below. Any span lying
                            // wholly inside the topic is removed as well, and if it was a type 0
                            // mention its user is removed from the presenter.
                            if (spans != null) {
                                spans.forEach {
                                    if (it.type == 1) {
                                        if (editText.text.getSpanStart(it) != nIndexStart || editText.text.getSpanEnd(it) != nIndexEnd + 1) {
                                            presenter.challengeClear()
                                        }
                                        editText.text.removeSpan(it)
                                    }
                                    if (editText.text.getSpanStart(it) >= nIndexStart && editText.text.getSpanEnd(it) <= nIndexEnd + 1) {
                                        editText.text.removeSpan(it) // 删除这个span
                                        if (it.type == 0) {
                                            presenter.removeUser(it.id)
                                        }
                                    }
                                }
                            }

                            // 设置颜色
                            val span = AceForegroundColorSpan(presenter.getChallengeID(), 1, Color.parseColor("#FCDB00"))
                            // INCLUSIVE_EXCLUSIVE lets text typed at the span's start become part
                            // of it, while text typed at its end stays outside. The span carries
                            // whatever challenge id the presenter holds right now.
                            editText.text.setSpan(span, nIndexStart, nIndexEnd + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                            // 显示出标签标题
                            if (nIndexStart <= nIndexEnd) {
                                // The title is the topic without its '#', including any trailing
                                // space. For "hi #cat dog" the title is "cat ", and removing "#cat
                                // " leaves "hi dog" as the video title.
                                val title = str.substring(nIndexStart + 1, nIndexEnd + 1)
                                presenter.onChallengeChanged(title, nIndexStart)

                                val newTitle = str.replace("#$title", "", false)
                                presenter.onTitleChanged(newTitle)
                            }

                            // The suggestion list opens when the character just before the cursor
                            // is the topic's own '#', and closes when it is a space. Example: in
                            // "#ab" with the cursor at 1, str[0] is '#' and 0 equals nIndexStart,
                            // so the list opens.
                            val nowIndex = editText.selectionStart
                            if (nowIndex > 0) {
                                if (str[nowIndex - 1] == '#' && (nowIndex - 1) == nIndexStart) {
                                    presenter.showChallengeList(true)
                                } else if (str[nowIndex - 1] == ' ') {
                                    presenter.showChallengeList(false)
                                }
                            }

                            // The list is also shown whenever the cursor is inside the topic word,
                            // between the character after '#' and nIndexEnd. For "hi #ca" (start
                            // 3, end 5) that means cursor positions 4 and 5.
                            if (nowIndex in (nIndexStart + 1)..nIndexEnd) {
                                presenter.showChallengeList(true)
                            }
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // A single typed '@' is never kept as text. The presenter's mention
                            // flow is started and the character is deleted. The deletion itself
                            // runs the watcher callbacks again, with count 0.
                            if (count == 1 && editText.text[start] == '@') {
                                presenter.clickCall()
                                editText.text.delete(start, start + 1)
                            }

                            if (count > 0) {
                                // Text was inserted directly in front of an '@'. Because mention
                                // spans use an inclusive start, the first span found has grown to
                                // cover the new text.
                                if ((start + count) <= (editText.text.length - 1) && editText.text[start + count] == '@') {
                                    val spans = editText.text.getSpans(start, editText.text.length, AceForegroundColorSpan::class.java)
                                    if (spans != null) {
                                        var index = 0
                                        spans.forEach {
                                            if (it.type == 0) {
                                                // Only the first span returned has its start moved
                                                // forward by count; index counts every span, not
                                                // only type 0 ones. Example: "@ann" at 5..9; typing
                                                // "x" at 5 widens it to 5..10, and it is set again
                                                // as 6..10, so the "x" stays uncolored.
                                                val spanStart = editText.text.getSpanStart(it) + (if (index == 0) count else 0)
                                                val spanEnd = editText.text.getSpanEnd(it)
                                                if (spanStart < spanEnd) {
                                                    editText.text.removeSpan(it)
                                                    val span = AceForegroundColorSpan(it.id, it.type, Color.parseColor("#FCDB00"))
                                                    editText.text.setSpan(span, spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                                }
                                            }
                                            index += 1
                                        }
                                    }
                                }
                            }

                            // count == 0 means characters were only removed. An empty caption
                            // drops every mentioned user at once.
                            if (count == 0) {
                                if (editText.text.isEmpty()) {
                                    presenter.removeAllUser()
                                } else {
                                    // 删除已失效的@用户
                                    val spans = editText.text.getSpans(start - 1, editText.text.length, AceForegroundColorSpan::class.java)
                                    if (spans != null) {
                                        spans.forEach {
                                            val spanStart = editText.text.getSpanStart(it)
                                            val spanEnd = editText.text.getSpanEnd(it)
                                            // This applies to spans where the deletion point lies
                                            // after the span's first character and no later than
                                            // its end. The text after that first character,
                                            // trimmed, is checked against the presenter's user for
                                            // the span id. If it no longer matches, the rest of
                                            // the mention is deleted and the user removed.
                                            // Example: "@ann" at 0..4, backspace at 3 leaves 0..3
                                            // and name "an"; if hasUser rejects it, 0..3 is
                                            // deleted.
                                            if (spanStart + 1 < spanEnd && start >= spanStart + 1 && start <= spanEnd) {
                                                val name = editText.text.subSequence(spanStart + 1, spanEnd).trim()
                                                if (it.type == 0 && !presenter.hasUser(it.id, name.toString())) {
                                                    editText.text.removeSpan(it)
                                                    editText.text.delete(spanStart, spanEnd)
                                                    presenter.removeUser(it.id)
                                                }
                                            }
                                        }
                                    }
                                    // After each deletion the full remaining caption is passed on,
                                    // so the presenter can update its mention list.
                                    presenter.changeUser(editText.text.toString())
                                }
                            }

                            // Captions longer than 50 characters are cut back by deleting the text
                            // that was just inserted, and a toast is shown. The toast says the
                            // title cannot exceed 50 characters.
                            if (editText.text.length > 50) {
                                editText.text.delete(start, start + count)
                                Toast.makeText(this@ReleaseVideoActivity, "标题不能超于50个字", Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }.lparams(matchParent, dip(65)) {
                    rightOf(R.id.release_cover)
                    leftMargin = dip(15)
                }

                // The topic chip starts hidden. When shown it sits at the cover's bottom edge, and
                // tapping it goes to presenter.clickTag.
                tagContainer = textView {
                    visibility = View.GONE
                    id = R.id.release_challenge
                    gravity = Gravity.CENTER
                    backgroundResource = R.drawable.background_white_transparent2_round3
                    textSize = 14f
                    textColor = Color.WHITE
                    horizontalPadding = dip(8)
                    verticalPadding = dip(5)
                    text = "# 挑战"
                    typeface = Typeface.DEFAULT_BOLD
                    onClick { presenter.clickTag() }
                }.lparams(wrapContent, wrapContent) {
                    rightOf(R.id.release_cover)
                    leftMargin = dip(15)
                    alignBottom(R.id.release_cover)
                }

                // The '@' button is placed to the right of the topic chip by id and also aligned
                // to the cover's bottom; tapping it starts the same mention flow as typing '@'.
                callText = textView {
                    gravity = Gravity.CENTER
                    backgroundResource = R.drawable.background_white_transparent2_round3
                    textSize = 14f
                    textColor = Color.WHITE
                    horizontalPadding = dip(8)
                    topPadding = dip(3)
                    bottomPadding = dip(7)
                    typeface = Typeface.DEFAULT_BOLD
                    text = "@"
                    onClick { presenter.clickCall() }
                }.lparams(wrapContent, wrapContent) {
                    rightOf(R.id.release_challenge)
                    leftMargin = dip(10)
                    alignBottom(R.id.release_cover)
                }
            }.lparams(matchParent, wrapContent) {
                below(R.id.release_video_title)
            }

            // Tapping anywhere in this row asks the presenter for the location; locationText shows
            // the location prompt string and is cut off with an ellipsis, leaving 40dp for the
            // arrow.
            relativeLayout {
                id = R.id.release_content_location_container
                onClick { presenter.getLocation() }
                backgroundColorResource = R.color.color_8d_transparent
                imageView {
                    id = R.id.release_content_location
                    imageResource = R.mipmap.icon_location
                }.lparams(dip(14), dip(14)) {
                    leftMargin = dip(18)
                    centerVertically()
                }

                locationText = textView {
                    textSize = 14f
                    textColor = Color.WHITE
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    textResource = R.string.yourLocation
                }.lparams {
                    rightOf(R.id.release_content_location)
                    leftMargin = dip(14)
                    rightMargin = dip(40)
                    centerVertically()
                }

                // Decorative arrow at the row's right edge; it has no click handling of its own,
                // so taps fall through to the row.
                imageView(R.mipmap.enter_right).lparams(dip(12), dip(12)) {
                    alignParentRight()
                    rightMargin = dip(15)
                    centerVertically()
                }
            }.lparams(matchParent, dip(54)) {
                topMargin = dip(15)
                below(R.id.release_content)
            }

            // Tapping the product link row calls presenter.addGoodLink. goodTitle is capped at
            // 120dp and ellipsized, so goodPrice, which is anchored to goodTitle's id, stays next
            // to it.
            relativeLayout {
                id = R.id.release_content_add_good_container
                onClick { presenter.addGoodLink() }
                backgroundColorResource = R.color.color_8d_transparent
                imageView {
                    id = R.id.release_content_add_good
                    imageResource = R.mipmap.icon_good_link
                }.lparams(dip(14), dip(14)) {
                    leftMargin = dip(18)
                    centerVertically()
                }

                goodTitle = textView {
                    textSize = 14f
                    textColor = Color.WHITE
                    maxWidth = dip(120)
                    singleLine = true
                    id = R.id.release_content_good_price
                    ellipsize = TextUtils.TruncateAt.END
                    textResource = R.string.add_good_link
                }.lparams {
                    rightOf(R.id.release_content_add_good)
                    leftMargin = dip(14)
                    centerVertically()
                }

                goodPrice = textView {
                    textSize = 14f
                    textColor = Color.WHITE
                    textColorResource = R.color.color_FF8500
                }.lparams {
                    rightOf(R.id.release_content_good_price)
                    leftMargin = dip(8)
                    centerVertically()
                }

                imageView(R.mipmap.enter_right).lparams(dip(12), dip(12)) {
                    alignParentRight()
                    rightMargin = dip(15)
                    centerVertically()
                }
            }.lparams(matchParent, dip(54)) {
                topMargin = dip(1)
                below(R.id.release_content_location_container)
            }

            // Hidden at start. A tap records the CHALLENGE_UPLOAD analytics event first, then asks
            // the presenter to open the challenge screen with the game argument.
            relativeLayout {
                visibility = View.GONE
                id = R.id.release_content_join_challenge_container
                onClick {
                    UmengProxy.onEvent(this@ReleaseVideoActivity, UMengEventID.CHALLENGE_UPLOAD.value)
                    presenter.jumpToChallenge(ArgumentValue.CHALLENGE_GAME)
                }
                backgroundColorResource = R.color.color_8d_transparent
                imageView {
                    id = R.id.release_content_join_challenge
                    imageResource = R.mipmap.icon_challenge_release
                }.lparams(dip(14), dip(14)) {
                    leftMargin = dip(18)
                    centerVertically()
                }

                textView {
                    textSize = 14f
                    textColor = Color.WHITE
                    textResource = R.string.join_challenge
                }.lparams {
                    rightOf(R.id.release_content_join_challenge)
                    leftMargin = dip(14)
                    centerVertically()
                }

                imageView(R.mipmap.enter_right).lparams(dip(12), dip(12)) {
                    alignParentRight()
                    rightMargin = dip(15)
                    centerVertically()
                }
            }.lparams(matchParent, dip(54)) {
                topMargin = dip(1)
                below(R.id.release_content_add_good_container)
            }

            // Same as the challenge row but for the lab: it records LAB_UPLOAD and opens the
            // challenge screen with the laboratory argument.
            relativeLayout {
                visibility = View.GONE
                id = R.id.release_content_join_laboratory_container
                onClick {
                    UmengProxy.onEvent(this@ReleaseVideoActivity, UMengEventID.LAB_UPLOAD.value)
                    presenter.jumpToChallenge(ArgumentValue.CHALLENGE_LABORATORY)
                }
                backgroundColorResource = R.color.color_8d_transparent
                imageView {
                    id = R.id.release_content_join_laboratory
                    imageResource = R.mipmap.icon_laboratory
                }.lparams(dip(14), dip(14)) {
                    leftMargin = dip(18)
                    centerVertically()
                }

                textView {
                    textSize = 14f
                    textColor = Color.WHITE
                    textResource = R.string.join_laboratory
                }.lparams {
                    rightOf(R.id.release_content_join_laboratory)
                    leftMargin = dip(14)
                    centerVertically()
                }

                imageView(R.mipmap.enter_right).lparams(dip(12), dip(12)) {
                    alignParentRight()
                    rightMargin = dip(15)
                    centerVertically()
                }
            }.lparams(matchParent, dip(54)) {
                topMargin = dip(1)
                below(R.id.release_content_join_challenge_container)
            }

            // Both buttons take their wrap width and then share the remaining space by weight, 1
            // to 2.1, so the publish button gets a little over twice as much extra width as the
            // draft button.
            linearLayout {
                leftPadding = dip(15)
                rightPadding = dip(15)

                linearLayout {
                    gravity = Gravity.CENTER
                    backgroundResource = R.drawable.background_color99_round3
                    // Saving as a draft and publishing are both handled entirely by the presenter.
                    onClick { presenter.clickSaveDraft() }
                    imageView { imageResource = R.mipmap.icon_draft }.lparams(dip(16), dip(16)) { rightMargin = dip(4) }
                    textView {
                        textSize = 16f
                        textColor = Color.WHITE
                        textResource = R.string.releaseVideo_draft
                    }
                }.lparams(wrapContent, matchParent, 1f) { rightMargin = dip(15) }

                linearLayout {
                    gravity = Gravity.CENTER
                    backgroundResource = R.drawable.background_coloraccent_round3
                    onClick { presenter.releaseVideo() }
                    imageView { imageResource = R.mipmap.icon_push }.lparams(dip(16), dip(16)) { rightMargin = dip(4) }
                    textView {
                        textSize = 16f
                        textColor = Color.WHITE
                        textResource = R.string.releaseVideo_push
                    }
                }.lparams(wrapContent, matchParent, 2.1f)
            }.lparams(matchParent, dip(40)) {
                alignParentBottom()
                bottomMargin = dip(30)
            }

            // Full-width black list below the content area, hidden at start; reading
            // challengeAdapter here is what builds the adapter.
            challengeRecycle = recyclerView {
                adapter = challengeAdapter
                backgroundColor = Color.BLACK
                visibility = View.GONE
                layoutManager = LinearLayoutManager(this@ReleaseVideoActivity)
            }.lparams(matchParent, matchParent) { below(R.id.release_content) }
        }
    }

    override fun onBackPressed() {
        // When the presenter returns true it has handled the back press, and the activity stays
        // open; otherwise the default behavior runs.
        if (!presenter.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun message(eventMessage: EventMessage) {
        // Every EventMessage delivered to this activity is passed straight on to the presenter.
        presenter.message(eventMessage)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results that carry data reach the presenter; cancelled results and
        // results with null data are dropped after the base handler has run.
        if (resultCode == Activity.RESULT_OK && data != null) {
            presenter.onActivityResult(requestCode, data)
        }
    }
}
