/*
 * Pairs each message category with a string value; NONE holds the text "null".
 */
package com.draralio.push

enum class MessageCategory(val value: String) {
    CHALLENGE("challenge"),
    USER("user"),
    VIDEO("video"),
    SIMILAR_USER("message"),
    NONE("null");
}
