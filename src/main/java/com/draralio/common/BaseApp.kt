package com.draralio.common

import android.app.Application

/**
 * Base of the app's Application class (ace.Ace).
 */
open class BaseApp : Application()
