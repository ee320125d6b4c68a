/*
 * Gives Anko-style builder functions for the app's own views and for two views from the
 * com.meicam.sdk package, so DSL layouts can create them by name. Every builder follows the same
 * path: it takes a context from its receiver, passes it through AnkoInternals.wrapContextIfNeeded
 * with theme 0, and constructs the view with that single context argument. It then runs the
 * caller's init block on the new view, hands the view to AnkoInternals.addView and returns it.
 * ViewManager builders attach to the enclosing parent, while the four Context builders pass the
 * Context itself to addView. The builders share no state.
 */
package com.draralio.ace.utils.widget

import android.content.Context
import android.view.ViewManager

import com.meicam.sdk.NvsLiveWindow
import com.meicam.sdk.NvsMultiThumbnailSequenceView
import com.draralio.ace.challenge.ChallengeShareView
import com.draralio.ace.comment.CommentItemView
import com.draralio.ace.main.message.MessageHeadView
import com.draralio.ace.widget.AceEditText
import com.draralio.ace.widget.AceMultiThumbnailSequenceView
import com.draralio.ace.widget.AceRelativeLayout
import com.draralio.ace.widget.AceSwipeRefreshLayout
import com.draralio.ace.widget.AudioRecordView
import com.draralio.ace.widget.AudioWaveView
import com.draralio.ace.widget.BubbleView
import com.draralio.ace.widget.CircleMenuView
import com.draralio.ace.widget.CoverSelectView
import com.draralio.ace.widget.CutView
import com.draralio.ace.widget.CycleImageView
import com.draralio.ace.widget.GamePlayView
import com.draralio.ace.widget.LoadFootView
import com.draralio.ace.widget.LoveView
import com.draralio.ace.widget.MarqueeText
import com.draralio.ace.widget.MusicCoverContainer
import com.draralio.ace.widget.MusicCoverView
import com.draralio.ace.widget.MusicCutView
import com.draralio.ace.widget.NumDownView
import com.draralio.ace.widget.RecordView
import com.draralio.ace.widget.ShopStarView
import com.draralio.ace.widget.SystemVideoView
import com.draralio.ace.widget.TimeProgressBar
import com.draralio.ace.widget.TimeTextView
import com.draralio.ace.widget.TitleView
import com.draralio.ace.widget.UpdateToShareView
import com.draralio.ace.widget.UploadView
import com.draralio.ace.widget.VideoCutView
import com.draralio.ace.widget.VideoFxView

import org.jetbrains.anko.internals.AnkoInternals

/**
 * The init block receives the window as a parameter rather than as a receiver, so callers refer to
 * it as it. Because init runs before addView, the window has no parent yet while init executes,
 * and any code there that reads its parent sees null.
 */
fun ViewManager.nvsLiveWindow(init: (NvsLiveWindow) -> Unit): NvsLiveWindow {
    // Theme 0 requests no theme overlay, so wrapContextIfNeeded returns the context taken from
    // this ViewManager unchanged, and the window inherits the parent's theme.
    val window = NvsLiveWindow(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(window)
    // AnkoInternals.addView accepts a ViewGroup or an AnkoContext receiver and throws for any
    // other ViewManager. If it throws, init has already run on a view that never gets attached.
    AnkoInternals.addView(this, window)
    return window
}

/**
 * Same create, init, add, return order as nvsLiveWindow. The SDK view gets only a context, so any
 * further setup belongs in init or after the call returns.
 */
fun ViewManager.nvsMultiThumbnailSequenceView(init: (NvsMultiThumbnailSequenceView) -> Unit): NvsMultiThumbnailSequenceView {
    val view = NvsMultiThumbnailSequenceView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * The constructor takes only the wrapped context. Any configuration the view needs before it is
 * attached has to happen inside init.
 */
fun ViewManager.aceMultiThumbnailSequenceView(init: (AceMultiThumbnailSequenceView) -> Unit): AceMultiThumbnailSequenceView {
    val view = AceMultiThumbnailSequenceView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Returning the attached view lets callers keep a reference for later updates without looking it
 * up by id.
 */
fun ViewManager.coverSelectView(init: (CoverSelectView) -> Unit): CoverSelectView {
    val view = CoverSelectView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Any listeners set in init are in place before the view reaches the parent's hierarchy.
 */
fun ViewManager.recordView(init: (RecordView) -> Unit): RecordView {
    val view = RecordView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

fun ViewManager.videoFxView(init: (VideoFxView) -> Unit): VideoFxView {
    val view = VideoFxView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Follows the shared builder order. A failure thrown from init propagates out, so the view is
 * never added to the parent.
 */
fun ViewManager.musicCutView(init: (MusicCutView) -> Unit): MusicCutView {
    val view = MusicCutView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

fun ViewManager.cutView(init: (CutView) -> Unit): CutView {
    val view = CutView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Same pattern as cutView. Each builder constructs a new instance on every call, so calling it
 * twice adds two separate views.
 */
fun ViewManager.videoCutView(init: (VideoCutView) -> Unit): VideoCutView {
    val view = VideoCutView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

fun ViewManager.updateToShareView(init: (UpdateToShareView) -> Unit): UpdateToShareView {
    val view = UpdateToShareView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

fun ViewManager.titleView(init: (TitleView) -> Unit): TitleView {
    val view = TitleView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * The view shares the parent's context, because theme 0 leaves it unwrapped.
 */
fun ViewManager.uploadView(init: (UploadView) -> Unit): UploadView {
    val view = UploadView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

fun ViewManager.bubbleView(init: (BubbleView) -> Unit): BubbleView {
    val view = BubbleView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

fun ViewManager.musicCoverView(init: (MusicCoverView) -> Unit): MusicCoverView {
    val view = MusicCoverView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * The local is named container, but the steps are the same: create with the wrapped context, run
 * init, add to this ViewManager, return.
 */
fun ViewManager.musicCoverContainer(init: (MusicCoverContainer) -> Unit): MusicCoverContainer {
    val container = MusicCoverContainer(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(container)
    AnkoInternals.addView(this, container)
    return container
}

fun ViewManager.loveView(init: (LoveView) -> Unit): LoveView {
    val view = LoveView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Text or attributes set in init apply before the view is attached, so the first layout pass
 * already sees them.
 */
fun ViewManager.marqueeText(init: (MarqueeText) -> Unit): MarqueeText {
    val text = MarqueeText(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(text)
    AnkoInternals.addView(this, text)
    return text
}

fun ViewManager.commentItemView(init: (CommentItemView) -> Unit): CommentItemView {
    val view = CommentItemView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * The ViewManager version of cycleImageView, which takes its context from the parent via
 * AnkoInternals.getContext.
 */
fun ViewManager.cycleImageView(init: (CycleImageView) -> Unit): CycleImageView {
    val view = CycleImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * The Context overload of cycleImageView. When both are in scope, Kotlin resolves the call against
 * the innermost implicit receiver that fits.
 */
fun Context.cycleImageView(init: (CycleImageView) -> Unit): CycleImageView {
    // The receiver Context is wrapped directly here, with no parent lookup, and theme 0 again
    // leaves it unchanged.
    val view = CycleImageView(AnkoInternals.wrapContextIfNeeded(this, 0))
    init(view)
    // addView receives the Context itself, so there is no enclosing ViewGroup. The caller uses the
    // returned view to place it wherever it is needed.
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Exists only as a Context builder, so it cannot be called with a ViewManager receiver alone and
 * must be reached through a Context in scope.
 */
fun Context.messageHeadView(init: (MessageHeadView) -> Unit): MessageHeadView {
    val view = MessageHeadView(AnkoInternals.wrapContextIfNeeded(this, 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * A layout built here can be handed to init, and that block can add its own children before the
 * layout is attached.
 */
fun ViewManager.aceRelativeLayout(init: (AceRelativeLayout) -> Unit): AceRelativeLayout {
    val layout = AceRelativeLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(layout)
    AnkoInternals.addView(this, layout)
    return layout
}

fun ViewManager.systemVideoView(init: (SystemVideoView) -> Unit): SystemVideoView {
    val view = SystemVideoView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

fun ViewManager.audioRecordView(init: (AudioRecordView) -> Unit): AudioRecordView {
    val view = AudioRecordView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Uses the shared order: construct, configure through init, attach, return.
 */
fun ViewManager.audioWaveView(init: (AudioWaveView) -> Unit): AudioWaveView {
    val view = AudioWaveView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * The Context overload of loadFootView. Its result is not inside a ViewGroup when returned, unlike
 * the ViewManager overload below.
 */
fun Context.loadFootView(init: (LoadFootView) -> Unit): LoadFootView {
    val view = LoadFootView(AnkoInternals.wrapContextIfNeeded(this, 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * The ViewManager overload of loadFootView, which attaches the view to the parent supplied by this
 * receiver.
 */
fun ViewManager.loadFootView(init: (LoadFootView) -> Unit): LoadFootView {
    val view = LoadFootView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

fun ViewManager.circleMenuView(init: (CircleMenuView) -> Unit): CircleMenuView {
    val view = CircleMenuView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Same create, init, add, return sequence. The parent receives the layout only after init has
 * finished configuring it.
 */
fun ViewManager.aceSwipeRefreshLayout(init: (AceSwipeRefreshLayout) -> Unit): AceSwipeRefreshLayout {
    val layout = AceSwipeRefreshLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(layout)
    AnkoInternals.addView(this, layout)
    return layout
}

fun ViewManager.timeProgressBar(init: (TimeProgressBar) -> Unit): TimeProgressBar {
    val bar = TimeProgressBar(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(bar)
    AnkoInternals.addView(this, bar)
    return bar
}

fun ViewManager.timeTextView(init: (TimeTextView) -> Unit): TimeTextView {
    val view = TimeTextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Any initial value assigned in init is set before the view becomes part of the hierarchy.
 */
fun ViewManager.numDownView(init: (NumDownView) -> Unit): NumDownView {
    val view = NumDownView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

fun ViewManager.gamePlayView(init: (GamePlayView) -> Unit): GamePlayView {
    val view = GamePlayView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

fun ViewManager.shopStarView(init: (ShopStarView) -> Unit): ShopStarView {
    val view = ShopStarView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}

/**
 * Like marqueeText, configuration in init precedes attachment.
 */
fun ViewManager.aceEditText(init: (AceEditText) -> Unit): AceEditText {
    val text = AceEditText(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    init(text)
    AnkoInternals.addView(this, text)
    return text
}

/**
 * The last Context builder. Like the other Context overloads, it wraps this Context with theme 0,
 * runs init, then passes the view to addView with the Context as the target.
 */
fun Context.challengeShareView(init: (ChallengeShareView) -> Unit): ChallengeShareView {
    val view = ChallengeShareView(AnkoInternals.wrapContextIfNeeded(this, 0))
    init(view)
    AnkoInternals.addView(this, view)
    return view
}
