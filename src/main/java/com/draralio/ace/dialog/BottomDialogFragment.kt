/*
 * Base for dialog fragments whose content is built by the abstract createView, using the host
 * activity as context. onCreateDialog applies the transparent bottom style before the Dialog
 * exists. The fragment is registered on the default EventBus from onCreateView to onDestroyView,
 * and message gets each EventMessage on the main thread. initData is a hook that runs after the
 * activity is created.
 */
package com.draralio.ace.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.draralio.ace.R
import com.draralio.common.utils.EventMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BottomDialogFragment : DialogFragment() {
    abstract fun createView(context: Context): View?

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The style is set before super builds the Dialog, so the built Dialog uses it.
        setStyle(R.style.Dialog_Bottom_transparent, R.style.Dialog_Bottom_transparent)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Each registration here pairs with the unregister in onDestroyView, because EventBus
        // rejects a subscriber that is already registered.
        EventBus.getDefault().register(this)
        return activity?.let { createView(it) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initData()
    }

    open fun initData() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun message(eventMessage: EventMessage) {
    }
}
