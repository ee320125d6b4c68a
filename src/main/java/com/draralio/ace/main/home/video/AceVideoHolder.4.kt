package com.draralio.ace.main.home.video

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMapUtils
import com.amap.api.maps2d.model.LatLng
import com.draralio.ace.R
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.buildVideo.TimeGameInfo
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.getNetState
import com.draralio.common.utils.hasPermission
import com.draralio.common.utils.toDistance
import com.draralio.locationlib.info
import com.draralio.locationlib.infoTime
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.player.PlayerState
import com.draralio.player.media.AceMediaPlayer
import com.draralio.player.media.MediaPool
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class AceVideoHolder : BaseViewHolder() {
	lateinit var distance: TextView
	lateinit var commentRecycle: RecyclerView

	internal var media: AceMediaPlayer? = null
	var titleIsHide = false

	private var videoPath: String? = null
	private var isProgressShow = false
	var videoID: String = ""
	var taskID: String = ""

	private var prepareTime = 0L
	private var commentTask: Job? = null

	private var commentEntity = CommentListEntity()
	private var currentPg = 0
	private var isPure: (() -> Boolean?)? = null
	private var isContinue: (() -> Boolean?)? = null
	private var onStateChange: ((PlayerState) -> Unit)? = null
	private lateinit var locationIcon: ImageView

	// Picks the place icon from the prefix of the POI type code
	private fun setLocationIcon(id: String) {
		try {
			when {
				id.startsWith("05") -> locationIcon.setImageResource(R.mipmap.icon_meishi)
				id.startsWith("06") -> locationIcon.setImageResource(R.mipmap.icon_gouwu)
				id.startsWith("10") -> locationIcon.setImageResource(R.mipmap.icon_jiudian)
				id.startsWith("11") -> locationIcon.setImageResource(R.mipmap.icon_jingdian)
				id.startsWith("15") -> locationIcon.setImageResource(R.mipmap.icon_jiaotongzhan)
				// The prefix checks run first. For "080001", characters 1..3 give "800", which
				// falls in 800..802.
				id.substring(1, 4).toInt() in 800..802 ->
					locationIcon.setImageResource(R.mipmap.icon_gouwu)
				id.substring(1, 4).toInt() in 803..806 ->
					locationIcon.setImageResource(R.mipmap.icon_yule)
				id.substring(0, 4).toInt() in 1400..1410 ->
					locationIcon.setImageResource(R.mipmap.icon_wenhua)
				id.substring(0, 4).toInt() in 1412..1415 ->
					locationIcon.setImageResource(R.mipmap.icon_xuexiao)
				else -> locationIcon.setImageResource(R.mipmap.icon_didian)
			}
		} catch (e: Exception) {
			// An id shorter than 4 characters or with non-digits makes substring or toInt throw,
			// so it gets the generic icon.
			locationIcon.setImageResource(R.mipmap.icon_didian)
		}
	}

	private fun getDistance(id: String, data: VideoListEntity.Item) {
		val permission = itemView.context.hasPermission(
				Manifest.permission.ACCESS_COARSE_LOCATION) &&
				itemView.context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
				itemView.context.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
				itemView.context.hasPermission(Manifest.permission.READ_PHONE_STATE)
		if (permission) {
			val locationInfo = info
			if (locationInfo.city.isNotEmpty() && System.currentTimeMillis() -
					infoTime > 600000L) {
				val info = locationInfo
				// The holder can be rebound to another item, so the distance is written only while
				// this data is still the bound one.
				if (data == this.getData()) {
					try {
						data.distance = AMapUtils
								.calculateLineDistance(LatLng(info.latitude, info.longitude), LatLng(data.lat.toDouble(), data.lng.toDouble())).roundToInt()
						distance.text = data.distance.toDistance()
					} catch (e: Exception) {

					}
				}
			} else {
				val locationClient = AMapLocationClient(itemView.context.applicationContext)
				val option = AMapLocationClientOption()
				option.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
				option.isOnceLocation = true
				option.isOnceLocationLatest = true
				option.httpTimeOut = 8000
				locationClient.setLocationOption(option)
				locationClient.startLocation()
				locationClient.setLocationListener(object : AMapLocationListener {
					override fun onLocationChanged(location: AMapLocation?) {
						// The fix arrives later, and by then the holder may have been rebound to
						// another item, so the result is dropped unless it still belongs to this
						// data.
						if (location == null || data != getData())
							return
						try {
							data.distance = AMapUtils
									.calculateLineDistance(LatLng(location.latitude, location.longitude), LatLng(data.lat.toDouble(), data.lng.toDouble())).roundToInt()
							distance.text = data.distance.toDistance()
						} catch (e: Exception) {

						}
					}
				})

			}
		}
	}

	private fun likeDoubleClick() {
		onClickListener.onClick(loveView)
	}

	fun setVideoGameInfo(info: TimeGameInfo) {
		challengeView.visibility = View.VISIBLE
		if (info.params.type != 0) {
			gameView.setData(info)
		}
	}

	fun setChallengeTag(challengeInfoEntity: ChallengeInfoEntity){
		if (challengeInfoEntity.data.title.isEmpty()) {
			challengeTag.visibility = View.GONE
			return
		}
		challengeTag.visibility = View.VISIBLE
		challengeText.text = challengeInfoEntity.data.title
	}

	fun play(path: String = videoPath
			 ?: "",
			 videoID: String = (getData() as VideoListEntity.Item).videoID,
			 image: String = "",
			 isLooping: Boolean = true,
			 canPlay: Boolean = true,
			 taskID: String = (getData() as VideoListEntity.Item).taskID) {
		if (path.isEmpty()) {
			Toast.makeText(itemView.context, "视频已删除", Toast.LENGTH_SHORT).show()
			return
		}
		if (image.isNotEmpty() && videoID != (getData() as VideoListEntity.Item).videoID) {
			videoView.setImageUrl(image)
		}
		// The path is stored before the network checks, so a later call without arguments plays
		// the same path.
		videoPath = path
		if (getNetState(itemView.context) == 0)
			return
		if (getNetState(itemView.context) != 1 && !AppConfig.canPlay && canPlay) {
			showNetDialog()
			// The play icon stays visible so playback can be started by hand from the dialog
			// state.
			videoView.playIcon.visibility = View.VISIBLE
			return
		}
		dialog.dismiss()
		val audioManager = AppConfig.appContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)

		// The holder takes one player from the pool and keeps reusing it, so the state callback is
		// registered only once.
		if (media == null) {
			media = MediaPool.getMedia()
			media!!.onStateChange = { state, lastState -> onStateChange(state, lastState) }
		}
		reportBadge(BadgeAction.VIEW.id,videoID)
		media?.isLooping(isLooping)
		if (videoID.isNotEmpty()) {
			this.videoID = videoID
			this.taskID = taskID
		}
		// This records when start was requested, just before the player begins loading.
		prepareTime = System.currentTimeMillis()
		media?.start(path, media?.isLoop() ?: true,canPlay)
		media?.setContinue(isContinue?.invoke() ?: false)
		this.videoID = videoID
		this.taskID = taskID
		// media is non-null here because it was assigned above when empty.
		videoView.setMediaPlayer(media!!)
	}

	fun setLooping(isLooping: Boolean) {
		media?.isLooping(isLooping)
	}

	fun hideTitle(isHide: Boolean) {
		titleIsHide = isHide
		if (isHide) {
			buttons.visibility = View.GONE
			bigGoodContainer.visibility = View.GONE
			container.visibility = View.GONE
		} else {
			buttons.visibility = View.VISIBLE
			container.visibility = View.VISIBLE
		}
	}

	private fun hideProgress(isShow: Boolean) {
		isProgressShow = isShow
		if (!isShow) pureContainer.visibility = View.GONE
		else pureContainer.visibility = View.VISIBLE
		// The title is hidden whenever the progress container is shown.
		hideTitle(isShow)
	}

	private fun hideAll(isHide: Boolean) {
		val type = if (isHide){
			// This re-applies the current progress visibility instead of changing it.
			hideProgress(isProgressShow)
			EventType.UNLIKE_HIDE
		}else{
			pureContainer.visibility = View.GONE
			hideTitle(true)
			EventType.UNLIKE_SHOW
		}
		EventBus.getDefault().post(EventMessage(type))
	}

	override fun onViewAttachedToWindow() {
		super.onViewAttachedToWindow()

		hideProgress(isPure?.invoke() ?: false)
		setLooperWithUI(isContinue?.invoke() ?: true)
		isLoading = false
		// Comment state is reset on every attach, so comments from a previously bound video never
		// show. Paging starts again at 1.
		commentEntity = CommentListEntity()
		currentPg = 1
		commentEntity.data.comments.clear()
		commentEntity.lastPage = 0
		(commentRecycle.adapter as? CommonRecycleAdapter)?.setNewData(commentEntity.data.comments)
		val video = getData() as VideoListEntity.Item
		requestCommentList(video.videoID)
		// Old listeners are cleared first so scroll listeners do not pile up across attaches.
		commentRecycle.clearOnScrollListeners()

		commentRecycle.addOnScrollListener(AceVideoHolderLoadMore(commentRecycle,this))

	}

	private var isLoading = false

	fun startComment() {
		// Nothing is scheduled while the view is detached.
		if (!isViewAttached) {
			return
		}
		// At most one refresh is scheduled per holder. It is also skipped while a
		// CommonRecycleAdapter holds an empty list.
		if (commentTask == null && !commentRecycle.adapter.let { (it as? CommonRecycleAdapter)?.data?.size == 0 })
			commentTask = GlobalScope.launch(Dispatchers.Main) inside@{
				// The refresh waits 4.5 s on the main thread before asking for the list again.
				delay(4500)
				requestCommentList((getData() as VideoListEntity.Item).videoID)
			}
	}
}
