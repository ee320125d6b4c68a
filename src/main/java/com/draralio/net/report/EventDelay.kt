package com.draralio.net.report

/**
 * Only key takes part in equality, so two instances with the same key compare equal.
 */
data class EventDelay(val key: String) {
    var delayTime = 0L
    var isClose = false
    var event = EventReport()
}
