/*
 * Three action names tracking an upload's progress, success and failure.
 */
package com.draralio.ace.utils

enum class BroadcastAction{
    ACTION_UPLOADING, ACTION_UPLOAD_SUCCESS, ACTION_UPLOAD_ERROR
}
