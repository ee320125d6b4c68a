/*
 * Adds delayed events to, and removes them from, one deque that every instance shares through the
 * companion.
 */
package com.draralio.net.report

import java.util.concurrent.LinkedBlockingDeque

class EventDelayQueue {

    companion object {
        var queue = LinkedBlockingDeque<EventDelay>()
    }

    fun addDelayEvent(event: EventDelay) {
        queue.put(event)
    }

    fun removeDelayEvent(event: EventDelay) {
        // Equality compares only key, so every entry with that key is removed.
        queue.removeAll { it == event }
    }
}
