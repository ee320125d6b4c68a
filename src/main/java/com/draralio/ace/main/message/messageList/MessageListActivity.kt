/*
 * Shows one category of messages as a list under a title bar, with a centred text view for showing
 * status. createView builds the layout in code. Loading data, title clicks, item clicks and
 * incoming event messages all go to the presenter, which is given this activity. The
 * MESSAGE_PAGE_TYPE intent extra chooses which view holder the adapter creates for the rows.
 */
package com.draralio.ace.main.message.messageList

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.SpaceItemDecoration
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage
import org.jetbrains.anko.below
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class MessageListActivity: BaseActivity() {

    /**
     * Created on first access, so the activity already exists when the presenter receives it.
     */
    internal val presenter: MessageListPresenter by lazy { MessageListPresenter(this) }
    /**
     * The intent extra is read again for each holder created. If it is missing or not an
     * ArgumentValue, the fans holder is used. For example, MESSAGE_PAGE_CALL makes every row a
     * CallMessageViewHolder.
     */
    val messageAdapter: CommonRecycleAdapter by lazy { CommonRecycleAdapter (
            createCustomHolder = { parent, _ ->
                val value = intent.getSerializableExtra(ArgumentKey.MESSAGE_PAGE_TYPE.value) as? ArgumentValue ?: ArgumentValue.MESSAGE_PAGE_FANS
                when(value) {
                    ArgumentValue.MESSAGE_PAGE_FANS -> FansMessageViewHolder.createViewHolder(parent)
                    ArgumentValue.MESSAGE_PAGE_COMMENT -> CommentMessageViewHolder.createViewHolder(parent)
                    ArgumentValue.MESSAGE_PAGE_CALL -> CallMessageViewHolder.createViewHolder(parent)
                    ArgumentValue.MESSAGE_PAGE_LIKE -> LikeMessageViewHolder.createViewHolder(parent)
                    ArgumentValue.MESSAGE_PAGE_SYSTEM -> SystemMessageViewHolder.createViewHolder(parent)
                    else -> FansMessageViewHolder.createViewHolder(parent)
                }
            },
            clickItem = { view, position ->
                presenter.clickItem(view, position)
            }
    ) }

    /**
     * These views are assigned only in createView; reading them before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nullText: TextView
    lateinit var recycle: RecyclerView
    lateinit var titleView: TitleView

    override fun initData() {
        presenter.initData(intent)
    }

    override fun createView() {
        relativeLayout {
            // This id is what the recycler's below(R.id.title) refers to, so the list is placed
            // under the title.
            titleView = ankoView({ TitleView(it) }, 0) {
                id = R.id.title
                titleText.textResource = R.string.like
                click = { view -> presenter.clickView(view) }
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }

            // No text is set here, so the view starts empty.
            nullText = textView {
                textSize = 15f
                alpha = 0.3f
                // Opaque white, shown at 30% strength because of the alpha set above.
                textColor = 0xffffffff.toInt()
            }.lparams(wrapContent, wrapContent) {
                centerInParent()
            }

            recycle = recyclerView {
                layoutManager = LinearLayoutManager(this@MessageListActivity)
                adapter = messageAdapter
                addItemDecoration(SpaceItemDecoration(dip(1)))
            }.lparams(wrapContent, wrapContent) {
                below(R.id.title)
            }
        }
    }

    /**
     * The base class handles the event first; the presenter then gets the same message.
     */
    override fun message(eventMessage: EventMessage) {
        super.message(eventMessage)
        presenter.message(eventMessage)
    }
}
