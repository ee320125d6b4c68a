/*
 * Carries an EventType plus an optional payload, a sender name and an extra value.
 */
package com.draralio.common.utils

class EventMessage(
    var messageType: EventType,
    var message: Any? = null,
    var messageFrom: String = "",
    var extra: Any? = null
)
