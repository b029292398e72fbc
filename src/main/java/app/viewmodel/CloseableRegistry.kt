/*
 * Holds AutoCloseable objects under string keys and closes them on clear; after clear, any object
 * added is closed at once instead of stored.
 */
package app.viewmodel

class CloseableRegistry {
    @Volatile
    private var closed = false
    private val keyedCloseables = LinkedHashMap<String, AutoCloseable>()
    private val closeables: MutableSet<AutoCloseable> = LinkedHashSet()
    private val lock = LockObject()

    /**
     * Re-adding a key closes the object it replaces, outside the lock.
     */
    fun addCloseable(key: String, closeable: AutoCloseable) {
        // Once cleared, new closeables are closed right away
        if (closed) {
            closeAutoCloseable(closeable)
            return
        }
        val previous = synchronized(lock) {
            keyedCloseables.put(key, closeable)
        }
        closeAutoCloseable(previous)
    }

    fun clear() {
        // The volatile flag is set before closing, so adds that see it afterwards close their
        // object themselves.
        if (closed) return
        closed = true
        synchronized(lock) {
            for (closeable in keyedCloseables.values) {
                closeAutoCloseable(closeable)
            }
            for (closeable in closeables) {
                closeAutoCloseable(closeable)
            }
            closeables.clear()
        }
    }

    fun <T : AutoCloseable> getCloseable(key: String): T? {
        val closeable = synchronized(lock) {
            keyedCloseables[key]
        }
        @Suppress("UNCHECKED_CAST")
        return closeable as T?
    }

    /**
     * Any exception from close is rethrown wrapped in a RuntimeException.
     */
    private fun closeAutoCloseable(closeable: AutoCloseable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }
}
