/*
 * Gives any Context short access to the shared draft database helper.
 */
@file:JvmName("AceDatabaseOpenHelperKt")

package com.draralio.dblib

import android.content.Context

val Context.database: AceDatabaseOpenHelper
    get() = AceDatabaseOpenHelper.getInstance(applicationContext)
