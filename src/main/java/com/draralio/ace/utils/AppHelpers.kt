/*
 * Extension helpers that fill fragment arguments, open external apps through custom URI schemes,
 * route in-app links and render a view to an image file. Each app-opening helper builds an
 * ACTION_VIEW intent for a package or scheme and falls back to WebActivity with a URL and TITLE
 * pair when the app is absent or the intent fails. Three helpers parse the same "@[id:name]" or
 * "#[id:name]" markup: one attaches click spans, one colours mentions and returns them, and one
 * returns plain text. The view saver grabs the drawing cache on the caller's thread, writes it on
 * the IO dispatcher and reports back on the main thread.
 */
package com.draralio.ace.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import com.draralio.ace.base.BaseFragment
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.common.WebActivity
import com.draralio.ace.main.message.MessageCategory
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.checkAppExist
import com.draralio.common.utils.e
import com.draralio.common.utils.userPath

import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import java.util.HashMap
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * Only String, Boolean, Int, Float, Long and Serializable values are stored; null and any other
 * type are skipped with no error. String and the boxed primitives are Serializable too, so the
 * Serializable branch must stay last or it would catch them first. Returns the same fragment so
 * calls can be chained.
 */
fun BaseFragment.setAceArguments(vararg pairs: Pair<String, Any?>): BaseFragment {
    val bundle = bundleOf()
    for (argument in pairs) {
        when (val a = argument.second) {
            is String -> bundle.putString(argument.first, a)
            is Boolean -> bundle.putBoolean(argument.first,a)
            is Int -> bundle.putInt(argument.first,a)
            is Float -> bundle.putFloat(argument.first,a)
            is Long -> bundle.putLong(argument.first,a)
            is Serializable -> bundle.putSerializable(argument.first,a)
        }
    }
    // Replaces any Bundle already set on the fragment rather than merging into it.
    arguments = bundle
    return this
}

/**
 * 跳转到淘宝
 */
fun Context.toTaoBao(path:String){
    val url = if(path.contains("http")){
        if(path.startsWith("http")){
            path
        }else{
            val start = path.indexOf("http")
            var end = path.indexOf(" ",start)
            // 链接位于文本末尾时没有空格
            if(end < 0){
                end = path.length
            }
            path.substring(start,end).trim()
        }
    }else{
        // Text without "http" shows a toast and opens nothing.
        toast("很遗憾，链接失效")
        return
    }
    if(this.checkAppExist("com.taobao.taobao")){
        val uri = Uri.parse(url.replace("https://","taobao://"))
        val intent = Intent(Intent.ACTION_VIEW,uri)
        // NEW_TASK lets the intent start from a non-Activity Context such as the application.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }else{
        startActivity<WebActivity>(ArgumentKey.URL.value to url,ArgumentKey.TITLE.value to "淘宝")
    }
}

/**
 * 跳转到京东
 */
fun Context.toJingDong(id:String,link:String ="") {

    // The product id is placed inside a JSON params string in the URI; when the app is missing the
    // web fallback uses link, which defaults to an empty string.
    if(this.checkAppExist("com.jingdong.app.mall")){

        /**
         *  商品详情：openApp.jdMobile://virtual?params={"category":"jump","des":"productDetail","skuId":"入参","sourceType":"JSHOP_SOURCE_TYPE","sourceValue":"JSHOP_SOURCE_VALUE"}
         */

        val uri = Uri.parse("openApp.jdMobile://virtual?params={\"category\":\"jump\",\"des\":\"productDetail\",\"skuId\":\"$id\",\"sourceType\":\"JSHOP_SOURCE_TYPE\",\"sourceValue\":\"JSHOP_SOURCE_VALUE\"}")
        val intent = Intent(Intent.ACTION_VIEW,uri)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }else{
        startActivity<WebActivity>(ArgumentKey.URL.value to link,ArgumentKey.TITLE.value to "京东")
    }
}

/**
 * Returns the id it navigated to, or "" for web links, an empty challenge id or an unknown
 * authority.
 */
fun Context.jumpWithLink(link:String):String{

    val uri = Uri.parse(link)

    // Any link starting with "http" opens in WebActivity before the authority is checked.
    if(link.startsWith("http")){

        val intent = Intent(this,WebActivity::class.java)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra("URL",link)
        intent.putExtra("TITLE","高手")
        startActivity(intent)
        return ""

    }else{

        when(uri.authority){

            MessageCategory.VIDEO.value -> {

                val intent = Intent(this, VideoListActivity::class.java)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                val id = link.split("/").last()
                intent.putExtra(ArgumentKey.VIDEO_ID.value, id)
                startActivity(intent)
                return id

            }
            MessageCategory.USER.value -> {

                val intent = Intent(this, MineActivity::class.java)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                val id = link.split("/").last()
                intent.putExtra(ArgumentKey.USER_ID.value, id)
                startActivity(intent)
                return id

            }
            MessageCategory.CHALLENGE.value -> {

                // Challenge ids come from the URI path minus its first slash, so "/45" gives "45"
                // and "/a/b" gives "a/b".
                val id = uri.path?.replaceFirst("/","")

                // A null or empty path returns "" without starting any activity.
                if(id.isNullOrEmpty()){
                    return ""
                }
                val intent = Intent(this,ChallengeActivity::class.java)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.putExtra(ArgumentKey.CHALLENGE_ID.value,id)
                startActivity(intent)
                return id
            }
            else -> {
                return ""
            }
        }
    }

}

fun TextView.setSpannedWithClick(content:String,click:((id:String,type:Int)->Unit)) {


    if (content.isEmpty()) {
        text = content
        return
    }
    // A fully transparent highlight hides the background normally drawn over a tapped link.
    highlightColor = Color.parseColor("#00ffffff")
    // ClickableSpan taps are delivered only when the TextView uses LinkMovementMethod.
    movementMethod = LinkMovementMethod.getInstance()


    val pattern = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]")


    val matcher = pattern.matcher(content)

    val spannableString = SpannableStringBuilder()
    var lastMatcher = 0


    while (matcher.find()) {
        // Copies the plain text between the previous match and this one before the replacement is
        // appended.
        spannableString.append(content.subSequence(lastMatcher, matcher.start()))
        var start = spannableString.length
        if (start < 0) {
            start = 0
        }

        var type = 0
        if (matcher.group().startsWith("@")) {
            spannableString.append("@")
            type = 0
        } else {
            spannableString.append("#")
            type = 1
        }
        spannableString.append(matcher.group(3))


        // The span covers the prefix and display text; the anonymous subclass forwards its id and
        // type fields to click.
        spannableString.setSpan(object : UserTextClick(matcher.group(2), type) {
            override fun onClick(widget: View) {
                click(id,this.type)
            }
        }, start, spannableString.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        lastMatcher = matcher.end()
    }
    // Appends any text after the last match; with no match the whole content is copied unchanged.
    if (lastMatcher < content.length) {
        spannableString.append(content.subSequence(lastMatcher, content.length))
    }

    text = spannableString

}


/**
 * 正则查询看看数据中是否有［］
 */
fun TextView.setSpanned(content:String):HashMap<String,String>{

    val map = hashMapOf<String,String>()
    if (content.isEmpty()) {
        text = content
        return map
    }

    val pattern = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]")


    val matcher = pattern.matcher(content)

    val spannableString = SpannableStringBuilder()
    var lastMatcher = 0


    while (matcher.find()) {
        spannableString.append(content.subSequence(lastMatcher, matcher.start()))
        var start = spannableString.length
        if (start < 0) {
            start = 0
        }

        var type = 0
        if (matcher.group().startsWith("@")) {
            spannableString.append("@")
            type = 0
            map[matcher.group(2)] = "${matcher.group(3)}"
        } else {
            spannableString.append("#")
            type = 1
        }
        spannableString.append(matcher.group(3))


        // The span carries the id and type alongside the colour, spanning from the prefix to the
        // end of the display text.
        spannableString.setSpan(AceForegroundColorSpan(matcher.group(2), type,Color.parseColor("#FCDB00")), start, spannableString.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        lastMatcher = matcher.end()
    }
    if (lastMatcher < content.length) {
        spannableString.append(content.subSequence(lastMatcher, content.length))
    }

    text = spannableString

    return map
}



fun String.buildSpannedString():String{

    if (isEmpty()) {
        return ""
    }

    val pattern = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]")

    val matcher = pattern.matcher(this)

    val spannableString = SpannableStringBuilder()
    var lastMatcher = 0


    while (matcher.find()) {
        spannableString.append(subSequence(lastMatcher, matcher.start()))

        if (matcher.group().startsWith("@")) {
            spannableString.append("@")
        } else {
            spannableString.append("#")
        }
        spannableString.append(matcher.group(3))
        lastMatcher = matcher.end()
    }
    if (lastMatcher < length) {
        spannableString.append(subSequence(lastMatcher, length))
    }

    return spannableString.toString()
}




/**
 * poiname and the coordinates are interpolated into the URI as given; the web fallback lists
 * longitude before latitude.
 */
inline fun Context.jumpToGaoDe(poiname:String,lat:Double,lng:Double) {

    /**
     *  androidamap://viewMap?sourceApplication=高手&
     *  poiname=我的位置&
     *  lat=36.2&
     *  lon=116.1&
     *  dev=0"
     */
    if(this.checkAppExist("com.autonavi.minimap")){

        val uri = Uri.parse("androidamap://viewMap?sourceApplication=高手&poiname=$poiname&lat=$lat&lon=$lng&dev=0")
        val intent = Intent(Intent.ACTION_VIEW,uri)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }else{
        startActivity<WebActivity>(ArgumentKey.URL.value to "https://uri.amap.com/marker?position=($lng),($lat)&name=$poiname",ArgumentKey.TITLE.value to "高德")
    }
}

/**
 * 跳转到大众点评
 */
inline fun Context.jumpToDianPing(id:String){

    // No installed-app check is done; if no activity handles the scheme, startActivity throws and
    // the catch opens the web page instead.
    try {
        val uri = Uri.parse("dianping://shopinfo?id=$id")
        val intent = Intent(Intent.ACTION_VIEW,uri)
        startActivity(intent)
    }catch (e:Exception){
        startActivity<WebActivity>(ArgumentKey.URL.value to "https://m.dianping.com/shop/$id",ArgumentKey.TITLE.value to "大众点评")
    }

}





/**
 * The bitmap is taken synchronously, so call this on the main thread; callBack runs on the main
 * thread with the absolute path on success or false and null on failure.
 */
fun View.saveViewToJpg(fileName:String,callBack:((isSuccess:Boolean,path:String?)->Unit)? = null){

    isDrawingCacheEnabled = true
    // EXACTLY specs force the view to screen size whatever its layout params, so views not yet
    // laid out can still be drawn.
    val width = View.MeasureSpec.makeMeasureSpec(AppConfig.screenWidth,View.MeasureSpec.EXACTLY)
    val height = View.MeasureSpec.makeMeasureSpec(AppConfig.screenHeight,View.MeasureSpec.EXACTLY)
    measure(width,height)
    layout(0, 0, measuredWidth, measuredHeight)
    // This bitmap belongs to the drawing cache and stays valid only while the cache is enabled.
    val bitmap = drawingCache
    GlobalScope.launch(Dispatchers.IO) {

        try {
            val path = userPath
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val imageFile = File(path, fileName)
            // An existing file of the same name is deleted so the new image replaces it.
            if (imageFile.exists()) {
                imageFile.delete()
            }
            FileOutputStream(imageFile).use { stream ->
                if(fileName.endsWith(".png")){
                    // Names ending in ".png" are saved as PNG, any other name as JPEG; PNG is
                    // lossless and ignores the quality value of 70.
                    bitmap.compress(Bitmap.CompressFormat.PNG,70,stream)
                }else{
                    bitmap.compress(Bitmap.CompressFormat.JPEG,70,stream)
                }
                stream.flush()
            }

            val result = imageFile.absolutePath

            withContext(Dispatchers.Main){
                callBack?.invoke(true,result)
            }


        } catch (exception: Exception) {
            e("view","save failed!")

            withContext(Dispatchers.Main){
                callBack?.invoke(false,null)
            }
        } finally {

            // The cache is disabled in finally, only after compression ends, so the bitmap is
            // still valid while it is written.
            withContext(Dispatchers.Main){
                isDrawingCacheEnabled = false
            }
        }
    }
}
