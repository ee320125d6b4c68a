/*
 * Extension helpers for fragment transactions, clipboard writes, list edits with a change
 * callback, null-or-empty checks, main-thread coroutine timers and package lookup. Each fragment
 * helper opens a transaction on the activity's support manager or the fragment's child manager and
 * commits with commitAllowingStateLoss, so a commit after state is saved does not throw, but the
 * change can be lost on restore. The timers launch on GlobalScope, so the caller must keep the
 * returned Job and cancel it.
 */
package com.draralio.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Environment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One shared Gson instance for the package, so callers do not build their own.
 */
val gsonInstance=Gson()
/**
 * Runs the block with the transaction as receiver, then commits, e.g.
 * supportFragmentManager.inTransaction { add(id, f) }.
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {

    val fragmentTransaction = beginTransaction()
    fragmentTransaction.func()
    fragmentTransaction.commitAllowingStateLoss()
}

fun FragmentActivity.addFragment(fragment: Fragment, container: Int, tag: String?) {
    val fragmentTransaction = supportFragmentManager.beginTransaction()
    fragmentTransaction.add(container, fragment, tag)
    fragmentTransaction.commitAllowingStateLoss()
}

/**
 * Uses the child manager, so the container must be a view inside this fragment.
 */
fun Fragment.addFragment(fragment: Fragment, container: Int, tag: String?) {
    val fragmentTransaction = childFragmentManager.beginTransaction()
    fragmentTransaction.add(container, fragment, tag)
    fragmentTransaction.commitAllowingStateLoss()
}

fun FragmentActivity.showFragment(fragment: Fragment) {
    val fragmentTransaction = supportFragmentManager.beginTransaction()
    fragmentTransaction.show(fragment)
    fragmentTransaction.commitAllowingStateLoss()
}

fun Fragment.showFragment(fragment: Fragment) {
    val fragmentTransaction = childFragmentManager.beginTransaction()
    fragmentTransaction.show(fragment)
    fragmentTransaction.commitAllowingStateLoss()
}

fun FragmentActivity.hideFragment(fragment: Fragment) {
    val fragmentTransaction = supportFragmentManager.beginTransaction()
    fragmentTransaction.hide(fragment)
    fragmentTransaction.commitAllowingStateLoss()
}

fun Fragment.hideFragment(fragment: Fragment) {
    val fragmentTransaction = childFragmentManager.beginTransaction()
    fragmentTransaction.hide(fragment)
    fragmentTransaction.commitAllowingStateLoss()
}

/**
 * replace fragment;
 *
 * @param fragment fragment
 * @param container container
 * @param tag tag
 */
fun FragmentActivity.replaceFragment(fragment: Fragment, container: Int, tag: String?) {
    val fragmentTransaction = supportFragmentManager.beginTransaction()
    fragmentTransaction.replace(container,fragment, tag)
    fragmentTransaction.commitAllowingStateLoss()
}

/**
 * "Ace" is the clip's label, and the new clip replaces the current primary clip.
 */
fun Context.saveToClipBoard(content: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val textCd = ClipData.newPlainText("Ace", content)
    clipboard.setPrimaryClip(textCd)
}

/**
 * notify gets this same list after the change, e.g. to refresh an adapter.
 */
fun <E> MutableList<E>.addList(elements: Collection<E>,notify:(MutableList<E>)->Unit) {
    this.addAll(elements)
    notify(this)
}

fun <E> MutableList<E>.add(element: E,notify:(MutableList<E>)->Unit) {
    this.add(element)
    notify(this)
}

/**
 * An out-of-range index throws before notify is reached, so notify runs only on success.
 */
fun <E> MutableList<E>.removeAt(index: Int,notify:(MutableList<E>)->Unit):E {
    val removed = this.removeAt(index)
    notify(this)
    return removed
}
/**
 * Null counts as empty, so a null collection gives false.
 */
fun <T>Collection<T>?.isNotEmptyOrNull()=this?.isNotEmpty()?:false
/**
 * Returns the Boolean so elseCondition can chain; inside apply, this is the Boolean, so the
 * collection is reached by the labelled this, and !! cannot fail because true implies non-null.
 */
fun <T> Collection<T>?.isNotEmptyOrNullC(action:(Collection<T>)->Unit)= (this?.isNotEmpty() == true).apply {
    if (this ){
        action(this@isNotEmptyOrNullC!!)
    }
}

fun Boolean.elseCondition(action: () -> Unit) {
    if (!this) {
        action()
    }
}

fun <T>Collection<T>?.isEmptyOrNull():Boolean=this?.isEmpty()?:true
fun <T>List<T>?.isNotEmptyOrNullList(action: (List<T>) -> Unit){
    if (this?.isNotEmpty() == true) {
        action(this)
    }
}
fun <T>Collection<T>?.isEmptyOrNull(action:()->Unit){
    if (this?.isEmpty() ?: true) {
        action()
    }
}
/**
 * Returns whether action ran; both null and "" give false.
 */
fun  String?.isNotEmptyAndNull(action:(String)->Unit):Boolean{
    return if (this?.isNotEmpty() == true) {
        action.invoke(this)
        true
    }else{
        false
    }
}

/**
 * T may be nullable; action only ever gets a non-null value.
 */
fun <T> T.isNotNull(action: (T)->Unit){
    if (this!=null){
        action.invoke(this)
    }
}

/**
 * A card mounted read-only has a different state, so it gives false.
 */
fun hasSDCard():Boolean = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState();

/**
 * action runs on the main thread; passing CoroutineStart.LAZY means nothing runs until start() is
 * called on the Job.
 */
fun timeTask(interval:Long=20L, model: CoroutineStart =CoroutineStart.DEFAULT,action:(loopTime:Long,total:Long)->Unit)= GlobalScope.launch(Dispatchers.Main,start=model) {

        var lastTickTime = System.currentTimeMillis()
        // launchTime is never reset, so the second argument is milliseconds since launch.
        // lastTickTime resets each tick, so the first is milliseconds since the previous tick: with
        // interval 20 the third call gets about 20 and 60.
        var launchTime = System.currentTimeMillis()

        while (isActive) {
            delay(interval)
            action(System.currentTimeMillis()-lastTickTime,System.currentTimeMillis()-launchTime)
                // Taken after action returns, so time spent inside action is left out of the next
                // first argument but still counts in the second.
                lastTickTime = System.currentTimeMillis()
        }

}

/**
 * Cancel the returned Job before the delay ends to skip action.
 */
fun delayTask(delay:Long,action: () -> Unit ) = GlobalScope.launch(Dispatchers.Main) {
    delay(delay)
    if(isActive){
        action()
    }
}


/**
 * An empty name returns false without asking PackageManager.
 */
fun Context.checkAppExist(pageName: String): Boolean {
    if (pageName.isEmpty()) {
        return false
    }
    var info: ApplicationInfo? = null
    var isAppAvailable = false
    try {
        // GET_UNINSTALLED_PACKAGES also matches packages uninstalled with their data kept; an
        // unknown name throws, leaving info null, so the result is false.
        info = packageManager.getApplicationInfo(pageName, PackageManager.GET_UNINSTALLED_PACKAGES)
    } catch (e: PackageManager.NameNotFoundException) {
        isAppAvailable = false
    }

    isAppAvailable = info != null

    return isAppAvailable
}
