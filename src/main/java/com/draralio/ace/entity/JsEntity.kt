package com.draralio.ace.entity

/**
 * The page's call through JsBridge.invoke: what to open (type) and its id.
 */
class JsEntity(val type: String = "", val id: String = "")
