/*
 * Plain View subclass with no behaviour of its own.
 */
package com.draralio.widget

import android.content.Context
import android.view.View

class LineView(context: Context) : View(context)
