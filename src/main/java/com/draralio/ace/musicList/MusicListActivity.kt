/*
 * Builds a music list screen with Anko: a title bar, a thin divider and a RecyclerView fed by a
 * header/footer adapter whose rows come from MusicViewHolder and whose footer shows a small
 * spinner with loading text. Lifecycle calls and item clicks are handed to MusicListPresenter,
 * which is created lazily on first use. initData forces the footer holder into existence before
 * asking the presenter for data. onStop and onRestart tell the visible BaseViewHolder rows that
 * they were detached or reattached. A lazily built progressDialog with a percentage ring is
 * exposed as a public property.
 */
package com.draralio.ace.musicList

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.selectMusic.musicList.MusicViewHolder
import com.draralio.ace.widget.TitleView
import com.draralio.widget.CycleProgressBar
import com.draralio.widget.LineView

import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class MusicListActivity : BaseActivity() {

    /**
     * titleView and recycleView are assigned in createView, and footProgress and footView when
     * footHolder is first built; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var titleView: com.draralio.ace.widget.TitleView
    lateinit var recycleView: RecyclerView
    lateinit var footView: TextView
    lateinit var footProgress: ProgressBar
    /**
     * Assigned only when progressDialog is first accessed, so it stays unset until then.
     */
    lateinit var progressView: CycleProgressBar

    /**
     * The presenter is given this activity; whichever of initData or a lifecycle callback touches
     * it first creates it.
     */
    internal val presenter by lazy { MusicListPresenter(this) }

    private val musicAdapter: HeadFootRecycleAdapter by lazy {

        // Every normal row, whatever its view type, gets a fresh MusicViewHolder, while the footer
        // lambda returns the same footHolder each time; clicks pass the view and position straight
        // to the presenter.
        HeadFootRecycleAdapter(createNormalHolder = { _, _ -> MusicViewHolder.createHolder(this@MusicListActivity) },
                createFootHolder = { footHolder },
                clickItem = { v, pos -> presenter.clickItem(v, pos) })
    }

    // The one foot holder, built before the first page is asked for, since the page can answer
    // before the list has laid its foot out.
    private val footHolder by lazy {
                    // The UI block builds the view tree without attaching it to the activity, and
                    // .view hands its root RelativeLayout to the holder as the item view.
                    CommonViewHolder(UI {
                        relativeLayout {
                        linearLayout {
                            gravity = Gravity.CENTER
                            // footProgress and footView are set when the screen builds its foot
                            // holder (initData), before the first page is asked for.
                            footProgress = progressBar(R.style.AppTheme).lparams {
                                // A 13dp spinner with a 2dp gap before the text, centred together
                                // by the surrounding linear layout.
                                rightMargin = dip(2)
                                width = dip(13)
                                height = dip(13)
                            }
                            footView = textView {
                                verticalPadding = dip(5)
                                alpha = 0.5f
                                gravity = Gravity.CENTER
                                textResource = R.string.loading_more
                                textSize = 12f
                                setTextColor(Color.DKGRAY)
                            }.lparams {
                                width = wrapContent
                                height = wrapContent
                            }
                        }.lparams {
                            width = matchParent
                            height = wrapContent
                        }
                    } }.view) }

    /**
     * Built once on first access and reused afterwards.
     */
    val progressDialog: CommonDialog by lazy {
        CommonDialog(UI {
            relativeLayout {
                verticalLayout {
                    backgroundResource = R.drawable.background_black_transparent_round9
                    padding = dip(8)
                    gravity = Gravity.CENTER_HORIZONTAL
                    // The ring starts at 0 percent; this is the only place progressView is
                    // assigned.
                    progressView = ankoView({ CycleProgressBar(it) }, 0) {
                        id = R.id.music_dialog_progress
                        percent = 0
                        textSize = 12f
                        progressColor = ContextCompat.getColor(context, R.color.colorAccent)
                        progressWith = dip(4)
                    }.lparams {
                        width = dip(60)
                        height = dip(60)
                    }
                    textView {
                        text = "资源准备中"
                        textSize = 10f
                        textColor = Color.WHITE
                    }.lparams {
                        width = wrapContent
                        height = wrapContent
                        topMargin = dip(6)
                    }
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }
        }.view, R.style.AlertDialogTransparent, false)
    }


    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onRestart() {
        super.onRestart()
        // When no row is visible, both positions are RecyclerView.NO_POSITION (-1), so the range
        // has a single lookup. For visible rows 3 to 7, five lookups are made, and the safe cast
        // skips null results and holders that are not BaseViewHolder, so only those get
        // onViewAttachedToWindow.
        val lastPos = (recycleView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        val firstPos = (recycleView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val viewHolders = (firstPos..lastPos).map { recycleView.findViewHolderForAdapterPosition(it) }
        viewHolders.forEach { (it as? BaseViewHolder)?.onViewAttachedToWindow() }
    }

    override fun onStop() {
        super.onStop()
        // Mirrors onRestart: the same visible range is told onViewDetachedFromWindow as the
        // activity leaves the screen, so holders can pause per-row work that onRestart later
        // resumes.
        val lastPos = (recycleView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        val firstPos = (recycleView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val viewHolders = (firstPos..lastPos).map { recycleView.findViewHolderForAdapterPosition(it) }
        viewHolders.forEach { (it as? BaseViewHolder)?.onViewDetachedFromWindow() }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun initData() {
        // Touching the lazy property builds the footer, so footProgress and footView exist before
        // the presenter starts loading.
        footHolder
        presenter.initData()
    }

    override fun createView() {
        frameLayout {
            // The 25dp top padding leaves a strip above the white panel with rounded top corners.
            topPadding = dip(25)
            verticalLayout() {
                backgroundResource = R.drawable.background_white_round_top8
                titleView = ankoView({ TitleView(it) }, 0) {
                    // Only a click on the left image navigates back; clicks on any other part of
                    // the title are ignored.
                    click = { v -> if (v.id == R.id.title_view_leftImage) onBackPressed() }
                    titleText.setTextColor(Color.BLACK)
                    imageLeft.setImageResource(R.mipmap.left_back_black)
                }
                ankoView({ LineView(it) }, 0) {
                    backgroundResource = R.color.color_F2
                }.lparams {
                    width = matchParent
                    height = dip(1)
                }
                recycleView = recyclerView() {
                    // With no item animator, changed rows are redrawn in place without the default
                    // change animation.
                    itemAnimator = null
                    adapter = musicAdapter
                    layoutManager = LinearLayoutManager(this@MusicListActivity)
                }
            }
        }
    }


}
