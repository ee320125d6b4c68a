/*
 * StoryActivity builds a full-screen recording screen in code with an Anko constraint layout. It
 * hands user actions, lifecycle calls and headset changes to a StoryPresenter that it creates
 * lazily. Each view is stored in a lateinit field that is assigned only inside createView, so
 * reading one before that method runs throws UninitializedPropertyAccessException. createView also
 * registers a headset broadcast receiver, and onDestroy unregisters that same lazily created
 * instance.
 */
package com.draralio.ace.buildVideo.story

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioManager
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.meicam.sdk.NvsLiveWindow
import com.meicam.sdk.NvsMultiThumbnailSequenceView
import com.draralio.ace.R
import com.draralio.ace.base.NvsVideoActivity
import com.draralio.ace.widget.RecordView
import com.draralio.widget.LRCTextView
import com.draralio.widget.RecordProgressBar

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class StoryActivity : NvsVideoActivity() {

    /**
     * These fields are not private, so any code holding the activity can reach the views after
     * createView has assigned them.
     */
    lateinit var liveWindow: NvsLiveWindow
    lateinit var recordView: RecordView
    lateinit var nvsMultiThumbnailSequenceView: NvsMultiThumbnailSequenceView
    lateinit var progress: RecordProgressBar
    lateinit var lrcTextView: LRCTextView
    lateinit var deleteImage: ImageView
    lateinit var nextImage: ImageView
    lateinit var recordText: TextView
    lateinit var textRemind: TextView
    lateinit var backImageView: ImageView
    lateinit var timeNow: TextView
    lateinit var timeTotal: TextView

    /**
     * The presenter is created on first access and gets this activity. HeadSetReceiver is a nested
     * class, so it may read this private property through its activity reference.
     */
    private val presenter by lazy { StoryPresenter(this) }
    /**
     * Being lazy, the receiver registered in createView and the one unregistered in onDestroy are
     * the same object.
     */
    private val mReceiver by lazy {
        HeadSetReceiver(this)
    }

    override fun initData() {
        presenter.initData()
    }

    override fun createView() {

        // Keeps the display from sleeping while this window is showing, for example during a long
        // recording with no touches.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        constraintLayout {
            id = R.id.story_parent
            // The preview fills the parent, and FILLMODE_PRESERVEASPECTFIT scales the video to fit
            // without cropping, leaving bars where the aspect ratios differ.
            liveWindow =
                    ankoView({ NvsLiveWindow(it) }, theme = 0) {
                        setFillMode(NvsLiveWindow.FILLMODE_PRESERVEASPECTFIT)
                        id = R.id.edit_video_liveWindow
                    }.lparams(matchParent, matchParent)

            backImageView = imageView {
                onClick { onBackPressed() }
                setImageResource(R.mipmap.record_back)
            }.lparams(dip(41), dip(41)) {
                leftMargin = dip(15)
                topToTop = R.id.story_parent
                leftToLeft = R.id.story_parent
                topMargin = dip(15)
            }

            // Hint to wear headphones while recording
            textRemind = textView {
                horizontalPadding = dip(10)
                verticalPadding = dip(3)
                text = "带上耳机录制效果更好"
                textColor = Color.WHITE
                textSize = 14f
                backgroundResource = R.drawable.background_black_transparent_round11
            }.lparams(wrapContent, wrapContent) {
                leftToLeft = R.id.story_parent
                rightToRight = R.id.story_parent
                topToTop = R.id.story_parent
                topMargin = dip(16)
            }

            recordText = textView {
                id = R.id.record_click_text
                text = "单击拍摄"
                textColor = Color.WHITE
                textSize = 14f
            }.lparams(wrapContent, wrapContent) {
                leftToLeft = R.id.story_parent
                rightToRight = R.id.story_parent
                bottomToBottom = R.id.story_parent
                bottomMargin = dip(22)
            }

            // The RecordView's start and stop callbacks are lambdas that call the presenter.
            // recordType is set to 1 as given.
            recordView = ankoView({ RecordView(it) }, theme = 0) {
                id = R.id.record_recording
                recordType = 1
                startRecord = { presenter.startRecord() }
                stopRecord = { presenter.stopRecord() }
            }.lparams(dip(110), dip(110)) {
                leftToLeft = R.id.story_parent
                rightToRight = R.id.story_parent
                // The bottom controls stack upward from recordText, which sits 22dp above the
                // parent bottom. This 110dp button sits 11dp above recordText, and the thumbnail
                // strip sits 10dp above the button. Changing any id breaks the constraints that
                // reference it.
                bottomToTop = R.id.record_click_text
                bottomMargin = dip(11)
            }

            // Both this icon and nextImage start GONE. Each is constrained between the record
            // button's right edge and the parent's right edge, and horizontalBias places it in
            // that gap: 0.1 sits near the button and 0.7 sits further right.
            deleteImage = imageView {
                id = R.id.record_delete
                visibility = View.GONE
                onClick { presenter.clickDelete() }
                setImageResource(R.mipmap.record_delete_video)
            }.lparams(dip(28), dip(28)) {
                leftToRight = R.id.record_recording
                horizontalBias = 0.1f
                rightToRight = R.id.story_parent
                topToTop = R.id.record_recording
                bottomToBottom = R.id.record_recording
            }

            nextImage = imageView {
                imageResource = R.mipmap.icon_record_next
                visibility = View.GONE
                onClick { presenter.clickNext() }
            }.lparams(dip(33), dip(33)) {
                leftToRight = R.id.record_recording
                horizontalBias = 0.7f
                rightToRight = R.id.story_parent
                topToTop = R.id.record_recording
                bottomToBottom = R.id.record_recording
            }

            nvsMultiThumbnailSequenceView = ankoView({ NvsMultiThumbnailSequenceView(it) }, theme = 0) {
                id = R.id.edit_video_image_sequence
            }.lparams(matchParent, dip(44)) {
                leftToLeft = R.id.story_parent
                rightToRight = R.id.story_parent
                bottomToTop = R.id.record_recording
                bottomMargin = dip(10)
            }

            // timeTotal is pinned 3dp below the strip and 3dp from the right edge. timeNow is
            // anchored to its left, so together they read as 00:00/--:-- until the texts are
            // replaced.
            timeTotal = textView {
                id = R.id.story_time
                textSize = 11f
                textColor = Color.WHITE
                setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                text = "/--:--"
            }.lparams(wrapContent, wrapContent) {
                topToBottom = R.id.edit_video_image_sequence
                rightToRight = R.id.story_parent
                rightMargin = dip(3)
                topMargin = dip(3)
            }

            timeNow = textView {
                textSize = 11f
                setShadowLayer(5f, 1f, 1f, ContextCompat.getColor(context, R.color.black_transparent))
                text = "00:00"
                textColor = Color.WHITE
            }.lparams(wrapContent, wrapContent) {
                topToBottom = R.id.edit_video_image_sequence
                rightToLeft = R.id.story_time
                rightMargin = dip(3)
                topMargin = dip(3)
            }

            // Constraining both the top and the bottom to the 44dp strip centres this 50dp bar on
            // it, so the bar overhangs the strip by 3dp on each side.
            progress = ankoView({ RecordProgressBar(it) }, theme = 0) {
            }.lparams(matchParent, dip(50)) {
                topToTop = R.id.edit_video_image_sequence
                bottomToBottom = R.id.edit_video_image_sequence
            }

            // The lyric line is 22dp tall and its bottom sits 20dp above the thumbnail strip.
            lrcTextView = ankoView({ LRCTextView(it) }, theme = 0) {
            }.lparams(matchParent, dip(22)) {
                bottomToTop = R.id.edit_video_image_sequence
                bottomMargin = dip(20)
            }

        }

        // Listen for wired and bluetooth headset changes
        val filter = IntentFilter()
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG)
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        // The receiver is registered here and stays registered until onDestroy.
        registerReceiver(mReceiver, filter)

    }

    override fun onResume() {
        super.onResume()
        // The presenter's hook runs after the framework's super call.
        presenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered before the presenter is destroyed, so no headset broadcast
        // reaches the presenter after its teardown.
        unregisterReceiver(mReceiver)
        presenter.onDestroy()
    }

    /**
     * Both branches feed the presenter one headset flag. A wired unplug still reports a connected
     * Bluetooth headset, but a Bluetooth disconnect reports "no headset" even while wired is in.
     */
    class HeadSetReceiver(private val activity: StoryActivity?) : BroadcastReceiver() {
        /**
         * A null intent is ignored. Because activity is nullable, every presenter call is skipped
         * when the receiver was built without one.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.apply {
                when (action) {
                    // The current headset profile state is read from the adapter, not from the
                    // broadcast's extras. Any state other than disconnected, connecting included,
                    // is reported as a headset.
                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED ->
                        if (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {//蓝牙连接被拔出
                            activity?.presenter?.setHeadSet(false)
                        } else {
                            activity?.presenter?.setHeadSet(true)
                        }

                    AudioManager.ACTION_HEADSET_PLUG ->
                        if (hasExtra("state")) {
                            // In ACTION_HEADSET_PLUG, a state of 0 means unplugged and 1 means
                            // plugged. Any other value, or an intent without the extra, changes
                            // nothing. For 0, a null adapter gives null through the safe call,
                            // which the check turns into false.
                            when (getIntExtra("state", 0)) {
                                // Without the Bluetooth permission the query throws, and no headset is reported.
                                0 -> activity?.presenter?.setHeadSet(runCatching { BluetoothAdapter.getDefaultAdapter()?.getProfileConnectionState(BluetoothProfile.HEADSET) }
                                        .getOrNull().let { it != null && it != BluetoothProfile.STATE_DISCONNECTED })
                                // A wired plug-in reports a headset whatever the Bluetooth state
                                // is.
                                1 -> activity?.presenter?.setHeadSet(true)
                            }

                        }

                }
            }

        }

    }

}
