/*
 * Serializable pair of a URL and its cached response text, both empty by default.
 */
package com.draralio.net.cache

import java.io.Serializable

class CacheEntity(var url: String = "", var response: String = "") : Serializable
