/*
 * Shows one message category as a list row whose layout is built in code rather than inflated. The
 * companion's createViewHolder assigns fixed view ids, and the lazy fields look those same ids up
 * on first use, so the two must stay in step. bindViewHolder then fills the avatar, the category
 * name, the latest item's title with tappable user and topic mentions, its relative time, and the
 * official tag. Rows are reused, so every bound view is given a value on each bind.
 */
package com.draralio.ace.main.message

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.UserTextClick
import com.draralio.common.utils.timeToStringAgo
import com.draralio.net.entity.MessageCategoryEntity
import com.draralio.net.loadUrlCircle

import java.util.regex.Pattern

import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class MessageCategoryViewHolder(itemView: View) : BaseViewHolder(itemView) {

	/**
	 * Each lazy field looks its view up once, on first access, and then keeps it for the holder's
	 * lifetime; a missing id would surface there as a null cast failure.
	 */
	private val avatar: ImageView by lazy { itemView.findViewById<View>(R.id.message_fragment_item_avatar) as ImageView }
	private val tag: ImageView by lazy { itemView.findViewById<View>(R.id.message_fragment_item_tag) as ImageView }
	private val nickname: TextView by lazy { itemView.findViewById<View>(R.id.message_fragment_item_sender_name) as TextView }
	internal val titleText: TextView by lazy { itemView.findViewById<View>(R.id.message_fragment_item_title) as TextView }
	private val time: TextView by lazy { itemView.findViewById<View>(R.id.message_fragment_item_time) as TextView }
	private val red: ImageView by lazy { itemView.findViewById<View>(R.id.message_fragment_item_red) as ImageView }

	override fun bindViewHolder(position: Int, data: Any, dataList: Any) {
		super.bindViewHolder(position, data, dataList)

		// Any other payload leaves the row as it was, including text from the last entry bound to
		// it.
		if(data !is MessageCategoryEntity.Data){
			return
		}

		val categoryCover = data.categoryCover
		// Only the first cover URL is shown; a null or empty list falls back to the launcher icon
		// so a recycled row does not keep the previous avatar.
		if(!categoryCover.isNullOrEmpty()){
			avatar.loadUrlCircle(categoryCover.first())
		}else{
			avatar.imageResource = R.mipmap.icon_launcher_round
		}

		nickname.text = data.categoryName

		// Cleared first because the item block below may be skipped when item is null, and a
		// reused row would otherwise show stale text.
		titleText.text = ""
		time.text = ""

		data.item?.apply {
			val text = title
			if (text.isEmpty()) {
				titleText.setText(text)
			} else {
				// A zero alpha highlight hides the tint Android draws behind a pressed link.
				titleText.highlightColor = Color.parseColor("#00ffffff")
				// Without a link movement method the spans' onClick is never called when the text
				// is tapped.
				titleText.movementMethod = LinkMovementMethod.getInstance()
				// @[id:name] links a user, #[id:name] a topic
				val pattern = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]")
				val matcher = pattern.matcher(text)
				val builder = SpannableStringBuilder()
				var position = 0
				// Each match is replaced by its marker and name with a span over both: for "hi
				// @[12:Ann]!" group 2 is "12", group 3 is "Ann", the builder ends as "hi @Ann!"
				// and the span covers "@Ann".
				while (matcher.find()) {

					// Copies the plain text between the previous match end and this match start,
					// so nothing outside the markers is lost.
					builder.append(text.subSequence(position, matcher.start()))
					var spannableStart = builder.length
					if (spannableStart < 0) {
						spannableStart = 0
					}
					var type: Int// 0 user 1 topic
					if (matcher.group().startsWith("@")) {
						type = 0
						builder.append("@")
					} else {
						type = 1
						builder.append("#")
					}
					builder.append(matcher.group(3))
					// The span runs from spannableStart to the builder's current length, so it
					// covers exactly the marker and the name just appended.
					builder.setSpan(object : UserTextClick(matcher.group(2), type) {
						override fun onClick(widget: View) {

							when (type) {
								0 -> titleText.context.startActivity<MineActivity>(ArgumentKey.USER_ID.value to id)
								1 -> titleText.context.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to id)
							}
						}
					}, spannableStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

					// 最后一个匹配的位置
					position = matcher.end()
				}

				// 把最后一个匹配后的字符全部拼上
				if (position < text.length) {
					builder.append(text.subSequence(position, text.length))
				}

				titleText.text = builder
			}

			// The time is only filled in when an item is present.
			time.text = createTime.timeToStringAgo()
		}

		// Both branches set visibility so a reused row never keeps the tag from an earlier
		// official sender.
		if(data.sender != null && data.sender!!.isOfficial){
			tag.visibility = View.VISIBLE
		}else{
			tag.visibility = View.GONE
		}
	}

	companion object {
		fun createViewHolder(context: Context): MessageCategoryViewHolder {
			// The row is a 78 dp high relative layout whose children carry the ids that the lazy
			// fields of the holder search for.
			val view = context.relativeLayout {

				backgroundColorResource = R.color.color_D8_transparent

				layoutParams = RelativeLayout.LayoutParams(matchParent, dip(78))
				leftPadding = dip(16)
				// Avatar and tag share this 45 by 51 dp container, so the tag sits at its bottom
				// right corner, over the avatar's lower edge.
				relativeLayout {
					id = R.id.message_fragment_item_tag_container
					imageView {
						id = R.id.message_fragment_item_avatar
						imageResource = R.mipmap.icon_launcher_round
					}.lparams(dip(45), dip(45))

					imageView {
						id = R.id.message_fragment_item_tag
						imageResource = R.mipmap.icon_message_tag

					}.lparams(dip(23), dip(12)) {
						addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
						addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
					}

				}.lparams(dip(45), dip(51)) {
					addRule(RelativeLayout.CENTER_VERTICAL)
				}

				// The name and title column is placed right of the avatar container; the 42 dp
				// right padding on both texts stops them running under the time.
				verticalLayout {

					leftPadding = dip(10)

					textView {
						id = R.id.message_fragment_item_sender_name
						textColor = Color.WHITE
						textSize = 13f
						rightPadding = dip(42)
						singleLine = true
						ellipsize = TextUtils.TruncateAt.END
					}.lparams {
						width = matchParent
						height = wrapContent
					}

					textView {
						id = R.id.message_fragment_item_title
						textColorResource = R.color.color_9797A4
						textSize = 13f
						singleLine = true
						ellipsize = TextUtils.TruncateAt.END
						rightPadding = dip(42)
					}.lparams {
						width = wrapContent
						height = wrapContent
						topMargin = dip(6)
					}
				}.lparams {
					width = matchParent
					height = wrapContent
					addRule(RelativeLayout.CENTER_VERTICAL)
					addRule(RelativeLayout.RIGHT_OF, R.id.message_fragment_item_tag_container)
				}

				textView {
					id = R.id.message_fragment_item_time
					textColorResource = R.color.color_9797A4
					textSize = 12f
				}.lparams(wrapContent, wrapContent) {
					addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
					addRule(RelativeLayout.CENTER_VERTICAL)
					rightMargin = dip(15)
				}

				// The red dot starts hidden and is pinned 31 dp from the top at the right edge.
				imageView {
					visibility = View.GONE
					id = R.id.message_fragment_item_red
					imageResource = R.drawable.icon_red_point
				}.lparams(dip(7), dip(7)) {
					addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
					topMargin = dip(31)
					rightMargin = dip(12)
				}
			}

			return MessageCategoryViewHolder(view)
		}
	}
}
