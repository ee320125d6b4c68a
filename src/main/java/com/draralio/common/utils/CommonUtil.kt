/*
 * Formats counts, distances and durations as short display strings, checks strings against fixed
 * patterns for phone numbers, account names, passwords, four-digit codes and web addresses, and
 * sums Long values over a collection.
 */
package com.draralio.common.utils

import java.util.regex.Pattern

fun Int.toRoundString(): String {
    if (this < 10000) {
        return this.toString()
    }
    if (this < 0) {
        return "0"
    }

    // From 10000 up the value is shown in units of 10000 with one truncated decimal: 12345 gives
    // 1.2w, and 20500 gives 2w because the thousands digit is zero.
    val result = StringBuilder()
    result.append(this / 10000)
    val kValue = this / 1000 % 10

    if (kValue != 0) {
        result.append(".").append(kValue)
    }
    result.append("w")
    return result.toString()
}

fun Int.toDistance(): String {
    if (this < 1000) {
        return "${this}m"
    }

    val distance = StringBuilder()
    distance.append((this / 1000f).toString())
    // Four characters keep two decimals below 10 km; from 100 km on the cut falls at the point.
    val point = distance.indexOf(".")
    // Examples: 1234 gives 1.234, cut to 1.23km; 12345 gives 12.345, cut to 12.3km; 123456 gives
    // 123.456, cut at the point to 123km.
    val end = if (point >= 3) point else 4
    if (distance.length > end) {
        distance.delete(end, distance.length)
    }
    distance.append("km")
    return distance.toString()
}

/**
 * Shows milliseconds as mm:ss with zero padding. Minutes are not capped, so 65000 gives 01:05 and
 * 3600000 gives 60:00.
 */
fun Long.timeToString(): String {
    val seconds = this / 1000

    if (seconds < 60) {
        return if (seconds < 10) {
            "00:0$seconds"
        } else {
            "00:$seconds"
        }
    }

    val stringBuilder = StringBuilder()
    val min = seconds / 60
    if (min < 10) {
        stringBuilder.append(0).append(min)
    } else {
        stringBuilder.append(min)
    }
    stringBuilder.append(":")
    val sec = seconds % 60
    if (sec < 10) {
        stringBuilder.append(0)
    }
    stringBuilder.append(sec)

    return stringBuilder.toString()
}


fun Long.timeToStringAgo(): String {
    // The receiver is a timestamp in seconds, compared with the current time in seconds. The
    // limits are strict: a difference of exactly 3600 still gives 60 minutes, and 7200 gives 2
    // hours.
    val difference = System.currentTimeMillis() / 1000 - this

    if (difference < 60) {
        return "刚刚"
    }
    val sb = StringBuilder()
    if (difference > 60 * 60 * 24) {
        sb.append(difference / (60 * 60 * 24)).append("天前")
    } else if (difference > 60 * 60) {
        sb.append(difference / (60 * 60)).append("小时前")
    } else {
        sb.append(difference / 60).append("分钟前")
    }
    return sb.toString()
}

fun String.isPhoneNumber(): Boolean {
    if (this.length != 11) return false
    val pattern = Pattern.compile("^((13[0-9])|(14[5|7])|(15([0-3]|[5-9]))|(166)|(17[0-9])|(18[0-9])|(19[7|8|9]))\\d{8}$")
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

fun String.isAceNumber(): Boolean {
    if (this.length < 8) return false
    // Eight to fifteen letters or digits, rejected if all of them are digits.
    val pattern = Pattern.compile("^(?![0-9]+\$)[0-9A-Za-z]{8,15}\$")
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

fun String.isAcePassword(): Boolean {
    if (this.length < 6) return false
    // Six to twenty printable ASCII characters, with space excluded.
    val pattern = Pattern.compile("^[\\x21-\\x7E]{6,20}$")
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

fun String.isNumber(): Boolean {
    val pattern = Pattern.compile("^[0-9]{4}$")
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

fun String.isURL(): Boolean {
    return (this.startsWith("http://") || this.startsWith("https://")) && this.length > 8
}

fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long {
    var sum = 0L
    for (element in this) {
        sum += selector(element)
    }
    return sum
}
