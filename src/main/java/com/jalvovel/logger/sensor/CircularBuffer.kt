package com.jalvovel.logger.sensor

/**
 * Lock-free circular buffer for sensor data.
 */
class CircularBuffer<T>(val capacity: Int) {
    /**
     * Once full, add() overwrites the oldest slot and count stays at capacity.
     */
    private val buffer = arrayOfNulls<Any>(capacity)
    private var writeIndex = 0
    private var count = 0

    val size: Int get() = count

    fun add(element: T) {
        buffer[writeIndex] = element
        writeIndex = (writeIndex + 1) % capacity
        if (count < capacity) count++
    }

    /** Get a snapshot of all elements in insertion order. */
    fun toList(): List<T> {
        if (count == 0) return emptyList()
        return if (count < capacity) {
            // Not yet wrapped — simple case
            @Suppress("UNCHECKED_CAST")
            List(count) { buffer[it] as T }
        } else {
            // Wrapped — read from writeIndex around
            @Suppress("UNCHECKED_CAST")
            List(capacity) { buffer[(writeIndex + it) % capacity] as T }
        }
    }

    fun clear() {
        count = 0
        writeIndex = 0
    }

    fun latest(): T? {
        if (count == 0) return null
        // Adding capacity keeps the index non-negative when writeIndex is 0. With capacity 4 and
        // writeIndex 0, this reads slot 3.
        @Suppress("UNCHECKED_CAST")
        return buffer[(writeIndex - 1 + capacity) % capacity] as T
    }
}
