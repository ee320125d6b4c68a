/*
 * Recycles EventReport objects. getEventReport returns a reset instance from the shared queue, or
 * a new one when the queue is empty. EventReport.releaseEvent puts instances back into that queue.
 */
package com.draralio.net.report

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 数据上报对象池
 */
class EventPool {
    companion object {
        /**
         * 数据上报队列
         */
        val reportQueue = ConcurrentLinkedQueue<EventReport>()

        /**
         * 获取一个全新的
         */
        @Synchronized
        fun getEventReport(): EventReport {
            // This method is synchronized on the companion, while releaseEvent offers into the
            // queue without taking that lock.
            if (reportQueue.isEmpty()) {
                return EventReport().reset()
            } else {
                return reportQueue.poll().reset()
            }
        }

        /**
         * 释放队列
         */
        fun releasePool() {
            // Drops every pooled object, so later requests build new ones.
            reportQueue.clear()
        }
    }
}
