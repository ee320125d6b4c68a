/*
 * Lets the user pick a background colour for an already chosen avatar and saves the result as an
 * image file. initData must run first: it fills the model with the avatar id, the starting colour,
 * the colour list and the source page, which clickItem and saveAvatarImage then read. When saving,
 * the preview is rebuilt in a detached 75dp view and captured as a bitmap, then written as a JPEG
 * on a background thread. Back on the UI thread, the file path goes either to PersonalInfoActivity
 * or to model.updateUserInfo, depending on where the screen was opened from.
 */
package com.draralio.ace.setting.selectAvatar.avatarCustomize

import android.graphics.Bitmap
import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.main.MainActivity
import com.draralio.ace.personalInfo.PersonalInfoActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.udid.FSDevice
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.userPath
import java.io.File
import java.io.FileOutputStream
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class AvatarCustomizePresenter(val activity: AvatarCustomizeActivity) : BasePresenter(activity) {
    val model by lazy { AvatarCustomizeModel(this) }

    fun clickView(view: View) {
        when(view.id) {
            R.id.title_view_leftImage -> activity.onBackPressed()
        }
    }

    fun initData() {
        // Without intent extras the screen falls back to icon_head1 and colorAccent.
        model.avatarID = activity.intent.getIntExtra(ArgumentKey.AVATAR_ID.value, R.mipmap.icon_head1)
        model.avatarBackColor = activity.intent.getIntExtra(ArgumentKey.AVATAR_BACK.value, R.color.colorAccent)

        activity.headImage.imageResource = model.avatarID
        activity.headImage.backCycleColorResource = model.avatarBackColor

        // Adapter rows and clickItem positions index the same model.backColors list, so tapping
        // row n tints the preview with backColors[n].
        activity.avatarAdapter.setNewData(model.backColors)

        // A missing extra, or one that is not an ArgumentValue, becomes AVATAR_PAGE_PERSONAL,
        // which sends the saved path to PersonalInfoActivity.
        model.pageFrom = activity.intent.getSerializableExtra(ArgumentKey.AVATAR_PAGE_FROM.value) as? ArgumentValue ?: ArgumentValue.AVATAR_PAGE_PERSONAL
    }

    fun clickItem(position: Int) {
        // Only the preview changes here; saveAvatarImage later reads the chosen colour back from
        // headImage.
        activity.headImage.backCycleColorResource = model.backColors[position]
    }

    fun clickOK() {
        // 保存到应用私有目录时无需申请存储权限
        var usePackageDir = true
        if (usePackageDir) {
            saveAvatarImage(usePackageDir)
        } else {
            activity.checkPermissionWithAlert("您没有本地读写权限，无法生成头像", 0, {
                saveAvatarImage(usePackageDir)
            }, null, "android.permission.WRITE_EXTERNAL_STORAGE")
        }
    }

    /**
     * 本地保存头像
     */
    fun saveAvatarImage(usePackageDir: Boolean) {
        // A new frame that is never attached holds one 75dp image, so the saved picture does not
        // depend on the on-screen size of headImage.
        val avatarImage = activity.headImage.context.frameLayout {
            imageView {
                backgroundColorResource = activity.headImage.backCycleColorResource
                imageResource = model.avatarID
            }.lparams(dip(75), dip(75))
        }
        avatarImage.isDrawingCacheEnabled = true
        // The frame has no parent, so no layout pass reaches it; it must be measured and laid out
        // by hand before drawingCache can return a non-empty bitmap.
        avatarImage.measure(
            View.MeasureSpec.makeMeasureSpec(activity.headImage.context.dip(75), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(activity.headImage.context.dip(75), View.MeasureSpec.AT_MOST)
        )
        avatarImage.layout(0, 0, avatarImage.measuredWidth, avatarImage.measuredHeight)
        // The capture happens here, before doAsync, because view drawing belongs on the UI thread.
        val bitmap = avatarImage.drawingCache

        doAsync {
            val dir = if (usePackageDir) "${FSDevice.FileSystem.getDefaultAppFilesDir(activity)}${File.separator}examplevendor${File.separator}ACE${File.separator}USER" else userPath
            // The millisecond timestamp gives each save its own file name.
            val imgFileName = "user_avatar_${System.currentTimeMillis()}.jpg"

            val directory = File(dir)
            if(!directory.exists()) {
                directory.mkdirs()
            }

            val filePath = File(dir,imgFileName)
            if(filePath.exists()) {
                filePath.delete()
            }

            // use closes the stream even if compress throws; JPEG quality is 70.
            FileOutputStream(filePath).use { out ->
                if (imgFileName.endsWith(".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 70, out)
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                }
                out.flush()
            }

            val absolutePath = filePath.absolutePath
            uiThread {
                // The cache is turned off only after compression has finished, because the bitmap
                // is that cache.
                avatarImage.isDrawingCacheEnabled = false
                // Personal-page callers get the path handed on; other callers upload the file
                // through the model.
                if (model.pageFrom == ArgumentValue.AVATAR_PAGE_PERSONAL) {
                    activity.finish()
                    activity.startActivity<PersonalInfoActivity>(ArgumentKey.AVATAR_PATH.value to absolutePath)
                } else {
                    model.updateUserInfo(File(absolutePath))
                }
            }
        }
    }

    fun updateOk() {
        activity.finish()
        activity.startActivity<MainActivity>()
    }
}
