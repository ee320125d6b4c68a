/*
 * Pairs each message category with the string value it carries; SIMILAR_USER carries "message".
 */
package com.draralio.ace.main.message

enum class MessageCategory(val value: String){
    CHALLENGE("challenge"),     //挑战
    USER("user"),               //用户
    VIDEO("video"),             //视频
    TAG_VIDEO("tag_video"),      //话题视频
    SIMILAR_USER("message"),     //同感消息
    NONE("null")

}
