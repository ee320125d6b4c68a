/*
 * Gives any Context short access to the shared video history database helper.
 */
@file:JvmName("VideoDatabaseOpenHelperKt")

package com.draralio.dblib

import android.content.Context

val Context.videoDatabase: VideoDatabaseOpenHelper
    get() = VideoDatabaseOpenHelper.getInstance(applicationContext)
