/*
 * Concrete BaseViewHolder that only wraps an item view and adds no behaviour.
 */
package com.draralio.ace.common

import android.view.View
import com.draralio.ace.base.BaseViewHolder

class CommonViewHolder: BaseViewHolder {
    constructor(itemView: View): super(itemView)
}
