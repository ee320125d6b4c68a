/*
 * Extension builders for a declarative Anko view DSL, one per custom or SDK widget, so layouts can
 * create these widgets as nested calls. Every builder follows the same four steps: resolve a
 * context, construct the widget with that context alone, run the caller's configuration block on
 * it, then hand it to Anko for attachment, returning the instance. Most builders extend
 * ViewManager and attach the widget to the enclosing layout. The Context-receiver variants have no
 * enclosing parent, so the caller must place the returned view itself. Configuration always
 * happens before attachment.
 */
package com.draralio.ace.utils

import android.content.Context
import android.view.ViewManager

import org.jetbrains.anko.internals.AnkoInternals

/**
 * Template for every builder below; later ones differ only in widget type and receiver. Because
 * the function is inline and init is neither crossinline nor noinline, the block is inlined at the
 * call site, so no lambda object is allocated per view.
 */
inline fun ViewManager.nvsLiveWindow(init: com.meicam.sdk.NvsLiveWindow.() -> Unit): com.meicam.sdk.NvsLiveWindow {
    // For a ViewGroup receiver Anko takes the group's own context, and for an AnkoContext receiver
    // it takes the context that DSL was started with. Theme 0 means no themed wrapper is applied,
    // so the widget gets exactly the parent's theme.
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    // Only the single-argument Context constructor is used, so each widget listed here must
    // declare one; XML-style attribute sets and default style attributes are never passed.
    val view = com.meicam.sdk.NvsLiveWindow(ctx)
    // The block runs while the view has no parent, so size, parent or layout-param lookups inside
    // it see a detached view. A bare return inside the caller's block returns from the enclosing
    // function, which skips the addView step below and leaves the view unattached.
    view.init()
    // Anko branches on the receiver: a ViewGroup gets a plain addView with default layout params,
    // while an AnkoContext records the view as its root. Any other ViewManager makes Anko throw,
    // so these builders only work inside Anko-created layouts or AnkoContext blocks.
    AnkoInternals.addView(this, view)
    // Returning the same instance lets the caller chain lparams, which replaces the default layout
    // params set during attachment.
    return view
}

/**
 * Second widget from the same SDK package as the builder above; the context, init and attach steps
 * are identical.
 */
inline fun ViewManager.nvsMultiThumbnailSequenceView(init: com.meicam.sdk.NvsMultiThumbnailSequenceView.() -> Unit): com.meicam.sdk.NvsMultiThumbnailSequenceView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.meicam.sdk.NvsMultiThumbnailSequenceView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.aceMultiThumbnailSequenceView(init: com.draralio.ace.widget.AceMultiThumbnailSequenceView.() -> Unit): com.draralio.ace.widget.AceMultiThumbnailSequenceView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.AceMultiThumbnailSequenceView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.coverSelectView(init: com.draralio.ace.widget.CoverSelectView.() -> Unit): com.draralio.ace.widget.CoverSelectView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.CoverSelectView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.recordView(init: com.draralio.ace.widget.RecordView.() -> Unit): com.draralio.ace.widget.RecordView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.RecordView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.videoFxView(init: com.draralio.ace.widget.VideoFxView.() -> Unit): com.draralio.ace.widget.VideoFxView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.VideoFxView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.musicCutView(init: com.draralio.ace.widget.MusicCutView.() -> Unit): com.draralio.ace.widget.MusicCutView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.MusicCutView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.cutView(init: com.draralio.ace.widget.CutView.() -> Unit): com.draralio.ace.widget.CutView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.CutView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.videoCutView(init: com.draralio.ace.widget.VideoCutView.() -> Unit): com.draralio.ace.widget.VideoCutView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.VideoCutView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.updateToShareView(init: com.draralio.ace.widget.UpdateToShareView.() -> Unit): com.draralio.ace.widget.UpdateToShareView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.UpdateToShareView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.titleView(init: com.draralio.ace.widget.TitleView.() -> Unit): com.draralio.ace.widget.TitleView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.TitleView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * The widget comes from a package outside the ace widget package but uses the same construction
 * and attachment steps.
 */
inline fun ViewManager.passwordEdit(init: com.draralio.widget.PasswordEdit.() -> Unit): com.draralio.widget.PasswordEdit {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.widget.PasswordEdit(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.uploadView(init: com.draralio.ace.widget.UploadView.() -> Unit): com.draralio.ace.widget.UploadView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.UploadView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.bubbleView(init: com.draralio.ace.widget.BubbleView.() -> Unit): com.draralio.ace.widget.BubbleView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.BubbleView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.musicCoverView(init: com.draralio.ace.widget.MusicCoverView.() -> Unit): com.draralio.ace.widget.MusicCoverView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.MusicCoverView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.musicCoverContainer(init: com.draralio.ace.widget.MusicCoverContainer.() -> Unit): com.draralio.ace.widget.MusicCoverContainer {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.MusicCoverContainer(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.loveView(init: com.draralio.ace.widget.LoveView.() -> Unit): com.draralio.ace.widget.LoveView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.LoveView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.marqueeText(init: com.draralio.ace.widget.MarqueeText.() -> Unit): com.draralio.ace.widget.MarqueeText {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.MarqueeText(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Used like the other ViewManager builders; attachment still depends on the enclosing layout being
 * a ViewGroup or AnkoContext.
 */
inline fun ViewManager.commentItemView(init: com.draralio.ace.comment.CommentItemView.() -> Unit): com.draralio.ace.comment.CommentItemView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.comment.CommentItemView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * ViewManager form of a pair; the Context form just below builds the same widget without a parent
 * layout.
 */
inline fun ViewManager.cycleImageView(init: com.draralio.ace.widget.CycleImageView.() -> Unit): com.draralio.ace.widget.CycleImageView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.CycleImageView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * With a Context receiver the context is used directly, without a parent lookup. Anko's Context
 * overload of addView wraps the context in a fresh AnkoContext and makes the view its root, so the
 * view ends up with no parent. Example: the caller can build one and pass it wherever a standalone
 * View is expected.
 */
inline fun Context.cycleImageView(init: com.draralio.ace.widget.CycleImageView.() -> Unit): com.draralio.ace.widget.CycleImageView {
    val ctx = AnkoInternals.wrapContextIfNeeded(this, 0)
    val view = com.draralio.ace.widget.CycleImageView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Only a Context form exists for this widget, so it cannot be nested inside another builder's init
 * block through this helper; the caller attaches the result.
 */
inline fun Context.messageHeadView(init: com.draralio.ace.main.message.MessageHeadView.() -> Unit): com.draralio.ace.main.message.MessageHeadView {
    val ctx = AnkoInternals.wrapContextIfNeeded(this, 0)
    val view = com.draralio.ace.main.message.MessageHeadView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * If this widget is a ViewGroup, builders called inside its init block add their views to it at
 * step three of the template. Those children are therefore attached before this parent itself
 * joins its own parent.
 */
inline fun ViewManager.aceRelativeLayout(init: com.draralio.ace.widget.AceRelativeLayout.() -> Unit): com.draralio.ace.widget.AceRelativeLayout {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.AceRelativeLayout(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.systemVideoView(init: com.draralio.ace.widget.SystemVideoView.() -> Unit): com.draralio.ace.widget.SystemVideoView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.SystemVideoView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.audioRecordView(init: com.draralio.ace.widget.AudioRecordView.() -> Unit): com.draralio.ace.widget.AudioRecordView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.AudioRecordView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Same template; the ViewManager receiver means it must be called inside a ViewGroup or
 * AnkoContext block.
 */
inline fun ViewManager.audioWaveView(init: com.draralio.ace.widget.AudioWaveView.() -> Unit): com.draralio.ace.widget.AudioWaveView{
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.AudioWaveView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Context form of a pair with the ViewManager builder below. It returns a detached view for code
 * that receives a plain View rather than building inside a layout.
 */
inline fun Context.loadFootView(init: com.draralio.ace.widget.LoadFootView.() -> Unit): com.draralio.ace.widget.LoadFootView {
    val ctx = AnkoInternals.wrapContextIfNeeded(this, 0)
    val view = com.draralio.ace.widget.LoadFootView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * ViewManager form of the pair above; here the widget is added to the enclosing layout instead of
 * becoming a standalone root.
 */
inline fun ViewManager.loadFootView(init: com.draralio.ace.widget.LoadFootView.() -> Unit): com.draralio.ace.widget.LoadFootView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.LoadFootView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.circleMenuView(init: com.draralio.ace.widget.CircleMenuView.() -> Unit): com.draralio.ace.widget.CircleMenuView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.CircleMenuView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * As with other container-like builders, nested builder calls inside init attach to this widget
 * only if it is a ViewGroup. Otherwise Anko throws at their addView step.
 */
inline fun ViewManager.aceSwipeRefreshLayout(init: com.draralio.ace.widget.AceSwipeRefreshLayout.() -> Unit): com.draralio.ace.widget.AceSwipeRefreshLayout {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.AceSwipeRefreshLayout(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.timeProgressBar(init: com.draralio.ace.widget.TimeProgressBar.() -> Unit): com.draralio.ace.widget.TimeProgressBar {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.TimeProgressBar(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.timeTextView(init: com.draralio.ace.widget.TimeTextView.() -> Unit): com.draralio.ace.widget.TimeTextView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.TimeTextView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.numDownView(init: com.draralio.ace.widget.NumDownView.() -> Unit): com.draralio.ace.widget.NumDownView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.NumDownView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Same template; any setup that needs a measured size cannot be done in init, since the view is
 * neither attached nor measured when the block runs.
 */
inline fun ViewManager.gamePlayView(init: com.draralio.ace.widget.GamePlayView.() -> Unit): com.draralio.ace.widget.GamePlayView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.GamePlayView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.shopStarView(init: com.draralio.ace.widget.ShopStarView.() -> Unit): com.draralio.ace.widget.ShopStarView {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.ShopStarView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Properties set in init, such as text or input type, are applied before attachment. Listeners
 * that fire on attach therefore see them already in place.
 */
inline fun ViewManager.aceEditText(init: com.draralio.ace.widget.AceEditText.() -> Unit): com.draralio.ace.widget.AceEditText {
    val ctx = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
    val view = com.draralio.ace.widget.AceEditText(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Context-only builder like the message head one: the result is the root of a standalone
 * AnkoContext, and nothing is added to an on-screen hierarchy until the caller does it.
 */
inline fun Context.challengeShareView(init: com.draralio.ace.challenge.ChallengeShareView.() -> Unit): com.draralio.ace.challenge.ChallengeShareView {
    val ctx = AnkoInternals.wrapContextIfNeeded(this, 0)
    val view = com.draralio.ace.challenge.ChallengeShareView(ctx)
    view.init()
    AnkoInternals.addView(this, view)
    return view
}
