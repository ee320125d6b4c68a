/*
 * Names the cache table and its two columns, and gives any Context direct access to the shared
 * helper.
 */
@file:JvmName("CacheDatabaseOpenHelperKt")

package com.draralio.net.cache

import android.content.Context

const val TABLE_NAME = "net_cache"
const val URL = "url"
const val RESPONSE = "response"

val Context.cacheDatabase: CacheDatabaseOpenHelper
    get() = CacheDatabaseOpenHelper.getInstance(applicationContext)
