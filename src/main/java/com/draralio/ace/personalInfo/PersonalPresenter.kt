/*
 * Drives the personal-info edit screen. It fills the activity's fields from AppConfig.userEntity,
 * takes birthday, gender and avatar choices, validates the edits and passes them with the avatar
 * file to PersonalModel. Choosing an avatar is a chain of activity results: an album pick or
 * camera shot goes to openCut, which writes into a fresh file from initAvatarFile, and the crop
 * result then shows that file. Any result that is not OK puts avatarFile back to lastAvatarFile.
 * Taking a photo needs the camera permission first and storage access second; on Android 11 and
 * later, storage access is all-files access granted on a settings screen that returns under
 * REQUEST_STORAGE_CODE.
 */
package com.draralio.ace.personalInfo

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import com.androidadvance.topsnackbar.TSnackbar
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.setting.selectAvatar.SelectAvatarActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.e
import com.draralio.common.utils.hasPermission
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.isAceNumber
import com.draralio.common.utils.openAlbum
import com.draralio.common.utils.openCamera
import com.draralio.common.utils.openCut
import com.draralio.common.utils.userPath
import com.draralio.common.utils.PhotoCode
import com.draralio.net.loadUrlCircle
import java.io.File
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.appcompat
import org.jetbrains.anko.setTextResource
import org.jetbrains.anko.startActivity

/**
 * Reads and writes the activity's views and dialogs directly, so every method expects those views
 * to be in place.
 */
class PersonalPresenter(val activity: PersonalInfoActivity): BasePresenter(activity) {

    /**
     * Created on first use and given this presenter. Its newBirthday array is written by the date
     * picker and read by the future-date check in saveUserInfo.
     */
    private val model: PersonalModel by lazy { PersonalModel(this) }
    /**
     * The last accepted avatar. A cancelled pick or crop copies it back into avatarFile, so an
     * unfinished crop file is not uploaded.
     */
    private var lastAvatarFile: File? = null
    /**
     * The avatar passed to updateUserInfo. A non-null value also counts as an unsaved change in
     * isChanged.
     */
    private var avatarFile: File? = null
    /**
     * Target file for the camera, created by initPhotoFile and handed to the crop step when the
     * camera result arrives.
     */
    private var photoFile: File? = null
    /**
     * One code serves both the runtime permission request and the all-files settings screen, so
     * both result callbacks test it.
     */
    val REQUEST_STORAGE_CODE = 30
    var storageSnackbar: TSnackbar? = null
    var cameraSnackbar: TSnackbar? = null
    /**
     * Captured once, so "today" for the picker default and the birthday check is the moment this
     * presenter was built.
     */
    private val calendar = Calendar.getInstance()

    /**
     * Built on first show, so its start date is the birthday stored at that point; the dialog is
     * not rebuilt afterwards.
     */
    private val dateDialog: DatePickerDialog by lazy {

        // The birthday is stored as "year.month.day" with a 1-based month, e.g. "1995.3.7" gives
        // year 1995, month index 2, day 7. With fewer than three parts the picker starts at today.
        // A parse failure is logged and keeps whatever values were already assigned.
        val list = AppConfig.userEntity.birthday.split(".")
        var year = calendar.get(Calendar.YEAR)
        var month = calendar.get(Calendar.MONTH)
        var day = calendar.get(Calendar.DAY_OF_MONTH)
        try {
            if(list.size>2){
                year = (list[0]).toInt()
                // DatePickerDialog months are 0-based.
                month = (list[1]).toInt()-1
                day = (list[2]).toInt()
            }
        }catch (e: Exception){
            e("Personal","字符串解析错误")
        }

        // The listener updates the visible text with a 1-based month and also stores year, month
        // and day in model.newBirthday for validation.
        DatePickerDialog(activity, R.style.DialogTheme,
            { _: DatePicker?, year: Int,monthOfYear: Int, dayOfMonth: Int ->
            activity.birthday.text = "$year.${monthOfYear+1}.$dayOfMonth"
            model.newBirthday[0] = year
            model.newBirthday[1] = monthOfYear+1
            model.newBirthday[2] = dayOfMonth
        }, year, month, day)}

    /**
     * The rationale snackbars are indefinite, so they are closed when the screen resumes, for
     * example after returning from a settings page.
     */
    override fun onResume() {
        cameraSnackbar?.dismiss()
        storageSnackbar?.dismiss()
    }

    //初始化传入的数据
    fun initData(intent: Intent) {

        // The stored profile fills the fields first, so an avatar path passed in the intent can
        // then replace the head image.
        initUserInfo()

        //点击头像后，接收上一页传过来的头像本地路径，未改变头像或取消为null
        val avatarPath = intent.getStringExtra(ArgumentKey.AVATAR_PATH.value)
        // A null extra becomes File(""), which does not exist. Only a real path sets both avatar
        // fields, so a later cancelled pick falls back to it.
        File(avatarPath?:"").apply {
            if(exists()){
                lastAvatarFile = this
                avatarFile = this
                activity.headImage.loadUrlCircle(avatarFile!!.absolutePath)
            }
        }
    }

    //初始化新传入的数据
    fun initNewData(intent: Intent) {
        //点击头像后，接收上一页传过来的头像本地路径，未改变头像或取消为null
        val avatarPath = intent.getStringExtra(ArgumentKey.AVATAR_PATH.value)
        // Same avatar handling as initData but without refilling the fields, so text the user has
        // already typed is kept.
        File(avatarPath?:"").apply {
            if(exists()){
                lastAvatarFile = this
                avatarFile = this
                activity.headImage.loadUrlCircle(avatarFile!!.absolutePath)
            }
        }
    }

    //初始化拍照文件
    fun initPhotoFile(): File {
        //为新文件生成唯一name
        val uploadName =  "${System.currentTimeMillis()}.jpg"
        val dirFile = File(userPath)
        //文件夹不存在则新建文件夹
        if(dirFile.exists().not()) dirFile.mkdirs()
        // Named by the current millisecond. Any same-named file is deleted and an empty one
        // created, and it is remembered in photoFile for the camera result.
        return File(userPath, uploadName).also {
            //如果有重名文件，删掉它
            if(it.exists()) it.delete()
            it.createNewFile()
            photoFile = it
        }
    }

    /**
     * Sets avatarFile before the crop runs. If the crop is cancelled, onActivityResult restores
     * lastAvatarFile.
     */
    private fun initAvatarFile(): File {

        val dirFile = File(userPath)
        //文件夹不存在则新建文件夹
        if(dirFile.exists().not()) dirFile.mkdirs()
        return File(userPath,"user_avatar_${System.currentTimeMillis()}.jpg").apply {
            //如果有重名文件，删掉它
            if(this.exists()) this.delete()
            this.createNewFile()
            avatarFile = this
        }
    }

    //界面生成后，初始化用户数据
    private fun initUserInfo() {
        // An empty birthday shows the "unknown" string. saveUserInfo and isChanged map that string
        // back to "" before comparing.
        with(activity){
            nickname.setText(AppConfig.userEntity.nickName)     //昵称
            account.setText(AppConfig.userEntity.alias)         //高手号
            signature.setText(AppConfig.userEntity.signature)  //签名
            birthday.text = AppConfig.userEntity.birthday    //生日
                if(AppConfig.userEntity.birthday.isEmpty()){
                    birthday.setTextResource(R.string.unknown)
                }

            //头像
            val avatarList = AppConfig.userEntity.avatarUrls
            if(avatarList != null && avatarList.isNotEmpty()){
                // The first avatar URL is loaded with an image-resize query appended that asks for
                // height 160.
                headImage.loadUrlCircle(avatarList.first()+"?x-oss-process=image/resize,h_160", false)
            }
            if(avatarList.isNullOrEmpty()) {

            }
            account.isEnabled = true
            // Gender codes 1 and 2 map to man and woman, and anything else to unknown.
            // saveUserInfo reverses this by comparing the displayed text.
            gender.setTextResource(when(AppConfig.userEntity.gender){
                1 -> R.string.man
                2 -> R.string.woman
                else -> R.string.unknown
            })
        }
    }

    //点击事件处理
    fun clickView(view: View) {
        // Both right-hand title views trigger a save.
        when(view.id){
            R.id.personal_head_image -> activity.photoDialog.show()
            R.id.title_view_leftImage -> activity.onBackPressed()
            R.id.title_view_rightImage, R.id.title_view_rightText -> saveUserInfo()
        }
    }

    //保存用户信息
    fun saveUserInfo() {
        // Checks run in order: nickname, whether the alias may change, alias format, then
        // birthday. The first failure shows a toast and returns before the loading dialog appears.
        val nickname = activity.nickname.text.toString().trim()
        if(nickname.isEmpty()) {showToast("昵称不能为空");return}
        val alias = activity.account.text.toString().trim()
        // The alias cannot change again, so the field is reset to the stored alias.
        if(!AppConfig.userEntity.aliasCanChange && alias != AppConfig.userEntity.alias) {
            showToast("已经修改过高手号了，不能再修改了")
            activity.account.setText(AppConfig.userEntity.alias)
            return
        }
        // Only a changed alias must pass isAceNumber.
        if(!alias.isAceNumber() && alias != AppConfig.userEntity.alias) {showToast("高手号不能小于8位且必须含有字母");return}
        // Compares newBirthday with today field by field, turning Calendar's month into 1-based. A
        // date in the current year but a later month is rejected, and so is a date in the current
        // month with a later day.
        if(model.newBirthday[0]>calendar.get(Calendar.YEAR)||(model.newBirthday[0]==calendar.get(Calendar.YEAR)&&model.newBirthday[1]>(calendar.get(Calendar.MONTH)+1))||(model.newBirthday[0]==calendar.get(Calendar.YEAR)&&model.newBirthday[1]==(calendar.get(Calendar.MONTH)+1)&&model.newBirthday[2]>calendar.get(Calendar.DAY_OF_MONTH))) {
            showToast("生日不能大于当前时间"); return
        }
        // Gender is derived from the displayed text; text matching neither string sends 0.
        val gender = when(activity.gender.text){
            activity.resources.getString(R.string.man) -> {1}
            activity.resources.getString(R.string.woman) -> {2}
            else -> {0}
        }
        // All values are sent as strings. The "unknown" birthday placeholder becomes "".
        val userMap =  mutableMapOf("nickname" to nickname, "alias" to alias, "gender" to gender.toString(),
            "birthday" to (activity.birthday.text.toString().trim().takeIf { it != activity.resources.getString(R.string.unknown) } ?: ""),
            "signature" to activity.signature.text.toString().trim())

        // Shown before the hand-off; updateOk dismisses it.
        activity.showLoading("正在上传新的个人信息...")

        // A null avatarFile means no new avatar goes with the update.
        model.updateUserInfo(avatarFile,userMap)
    }

    //显示生日选择器
    fun showDateSelect(){
        dateDialog.show()
    }

    //显示性别选择器
    fun showGenderSelect(){
        activity.genderDialog.show()
    }

    //修改性别文字
    fun changeGender(gender: Int) {
        activity.genderDialog.dismiss()
        // Values other than 1 and 2 only close the dialog.
        when(gender) {
            1 -> activity.gender.text = "男"
            2 -> activity.gender.text = "女"
        }
    }

    fun dismissGender() {
        activity.genderDialog.dismiss()
    }

    fun dismissPhoto() {
        activity.photoDialog.dismiss()
    }

    /**
     * Branches by API level. On 30 and above, all-files access is checked and, if missing, a
     * snackbar offers the settings screen. From 23 to 29, read and write are requested at runtime.
     * Below 23 the camera opens directly. Every path that opens the camera creates a fresh photo
     * file.
     */
    private fun requestStoragePermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if(Environment.isExternalStorageManager()){
                openCamera(activity, initPhotoFile())
            }else{
                storageSnackbar = describeStoragePermissionWithAction()
            }
        }else if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            if(ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED
            ) openCamera(activity,initPhotoFile())
            else ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),REQUEST_STORAGE_CODE)
        }else{
            openCamera(activity,initPhotoFile())
        }
    }

    //权限请求回调
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Re-checks both permissions instead of reading grantResults. The camera opens only when
        // both are granted.
        when(requestCode){
            REQUEST_STORAGE_CODE ->{
                cameraSnackbar?.dismiss()
                storageSnackbar?.dismiss()
                if(ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openCamera(activity, initPhotoFile())
                }else{
                    //存储权限获取失败
                    showToast("存储权限获取失败")
                }
            }
        }
    }

    //活动回调
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The all-files settings screen returns here. On API 30 and above the camera opens if
        // access was granted. Processing then continues into the result-code check below.
        if(requestCode == REQUEST_STORAGE_CODE){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                cameraSnackbar?.dismiss()
                if(Environment.isExternalStorageManager()){
                    openCamera(activity, initPhotoFile())
                }else{
                    cameraSnackbar?.dismiss()
                    showToast("存储权限获取失败")
                }
            }
        }

        // Any result that is not OK, whether from the camera, album, crop or settings screen,
        // drops the pending avatar back to lastAvatarFile.
        if(resultCode != Activity.RESULT_OK){
            avatarFile = lastAvatarFile
            return
        }
        // The album and camera results both lead to a 720 by 720 crop into a new avatar file. The
        // crop result shows avatarFile and accepts it as lastAvatarFile.
        val cameraCode = PhotoCode.PHOTO_REQUEST_CAMERA.value
        val cutCode = PhotoCode.PHOTO_REQUEST_CUT.value
        val albumCode = PhotoCode.PHOTO_REQUEST_ALBUM.value
        when(requestCode){
            albumCode ->  data?.data?.let { openCut(activity, it,initAvatarFile(),720,720) }
            cutCode -> {
                avatarFile?.let {
                    activity.headImage.loadUrlCircle(it.absolutePath, false)
                    lastAvatarFile = avatarFile
                }
            }
            cameraCode -> {
                photoFile?.let {
                    openCut(activity, Uri.fromFile(it), initAvatarFile(),720,720)
                }
            }
        }
    }

    //上传成功
    fun updateOk() {
        activity.dismissLoading()
        // Posts UPDATE_USER so subscribers can refresh user data, then closes the screen.
        EventBus.getDefault().post(EventMessage(EventType.UPDATE_USER))
        showToast("修改成功")
        activity.finish()
    }

    //判断个人信息是否有修改
    private fun isChanged(): Boolean {
        //昵称是否改变
        val name = activity.nickname.text.toString().trim()
        // Each field is normalized the same way as in saveUserInfo, so trimming or the "unknown"
        // birthday placeholder alone does not count as a change.
        if(name != AppConfig.userEntity.nickName) return true
        val alias = activity.account.text.toString().trim()
        if(alias != AppConfig.userEntity.alias) return true
        val gender = when(activity.gender.text){
            activity.resources.getString(R.string.man) -> {1}
            activity.resources.getString(R.string.woman) -> {2}
            else -> {0}
        }
        if(gender != AppConfig.userEntity.gender) return true
        val birthday = activity.birthday.text.toString().trim().takeIf { it != activity.resources.getString(R.string.unknown) } ?: ""
        if(birthday != AppConfig.userEntity.birthday) return true
        val signature = activity.signature.text.toString().trim()
        if(signature != AppConfig.userEntity.signature) return true
        // Any pending avatar counts as a change, including one passed in through the intent.
        return avatarFile != null
    }


    //用户点击返回时，查看是否有正在修改未保存的信息
    fun onBackPressed() {
        // With changes, the alert's positive button discards them and closes the screen, and the
        // negative button saves. Without changes, the screen closes at once.
        if(isChanged()){
            activity.alert(appcompat) {
                titleResource = R.string.reminder
                message = "是否保存修改"
                positiveButton(R.string.give_up) {
                    activity.finish()
                }
                negativeButton(R.string.save_string) {
                    saveUserInfo() }
            }.show()
        }else{
            activity.finish()
        }
    }

    //打开相册
    fun openAlum() {
        // The storage explanation snackbar appears only while the permission is missing, and it is
        // closed whether checkPermissionWithAlert succeeds or fails.
        dismissPhoto()
        if(!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            storageSnackbar = describeStoragePermission()
        activity.checkPermissionWithAlert(
            "您没有读取外部存储权限，无法上传头像\n外部存储权限说明:申请外部存储权限，用于读取相册的媒体文件，如果拒绝开启将无法使用上述功能",
            success = {
                storageSnackbar?.dismiss()
                openAlbum(activity) },
            error = {
                storageSnackbar?.dismiss()
            },
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    //打开相机
    fun openCamera() {
        // The camera permission comes first. On success, requestStoragePermission handles the
        // storage step and opens the camera.
        dismissPhoto()
        if(!activity.hasPermission(Manifest.permission.CAMERA))
            cameraSnackbar = describeCameraPermission()
        activity.checkPermissionWithAlert(
            "您没有相机权限，无法拍照\n相机权限说明:用于拍照功能，如果拒绝开启将无法使用上述功能",
            success = {
                cameraSnackbar?.dismiss()
                requestStoragePermission()
            },
            error = {
                cameraSnackbar?.dismiss()
            },
            permission = Manifest.permission.CAMERA
        )
    }
    //获取相机权限的提示
    private fun describeCameraPermission(): TSnackbar {
        //显示顶部提醒
        val snackbar = TSnackbar.make(
            activity.window.decorView,
            "相机权限说明: 申请相机使用权限，实现扫码功能，" +
                "如果拒绝开启将无法使用上述功能",
            TSnackbar.LENGTH_INDEFINITE)
        snackbar.setActionTextColor(Color.WHITE)

        val snackbarLayout = snackbar.view
        snackbarLayout.setPadding(10, 150, 10, 2)
        snackbarLayout.setBackgroundColor(Color.GRAY)
        // The non-null assertion throws if the snackbar layout has no view with this id.
        val textView = snackbarLayout.findViewById<TextView>(R.id.snackbar_text)!!
        textView.setTextColor(Color.WHITE)
        snackbar.show()
        return snackbar
    }

    //获取存储权限的提示
    private fun describeStoragePermission(): TSnackbar {
        //显示顶部提醒
        val snackbar = TSnackbar.make(activity.window.decorView, "外部存储权限说明: 用于读取相册的媒体文件，如果拒绝将无法使用上述功能", TSnackbar.LENGTH_INDEFINITE)
        snackbar.setActionTextColor(Color.WHITE)

        val snackbarLayout = snackbar.view
        // The top padding differs from the camera snackbar's; the other styling is the same.
        snackbarLayout.setPadding(10, 80, 10, 2)
        snackbarLayout.setBackgroundColor(Color.GRAY)
        val textView = snackbarLayout.findViewById<TextView>(R.id.snackbar_text)!!
        textView.setTextColor(Color.WHITE)
        snackbar.show()
        return snackbar
    }


    //获取存储权限的提示
    private fun describeStoragePermissionWithAction(): TSnackbar {
        //显示顶部提醒
        val snackbar = TSnackbar.make(activity.window.decorView, "外部存储权限说明: 用于读取相册的媒体文件，如果拒绝将无法使用上述功能", TSnackbar.LENGTH_INDEFINITE).apply {
            setActionTextColor(Color.RED)
            // Opens this package's all-files access settings for a result under
            // REQUEST_STORAGE_CODE, which onActivityResult handles.
            setAction("去设置") {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:${activity.packageName}")
                activity.startActivityForResult(intent,REQUEST_STORAGE_CODE)
            }
        }

        val snackbarLayout = snackbar.view
        snackbarLayout.setPadding(10, 80, 10, 2)
        snackbarLayout.setBackgroundColor(Color.GRAY)
        val textView = snackbarLayout.findViewById<TextView>(R.id.snackbar_text)!!
        textView.setTextColor(Color.WHITE)
        snackbar.show()
        return snackbar
    }


    fun openAppImage() {
        dismissPhoto()
        // Closes the photo dialog and opens SelectAvatarActivity, passing AVATAR_PAGE_PERSONAL
        // under AVATAR_PAGE_FROM.
        activity.startActivity<SelectAvatarActivity>(ArgumentKey.AVATAR_PAGE_FROM.value to ArgumentValue.AVATAR_PAGE_PERSONAL)
    }
}
