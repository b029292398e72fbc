package app.viewmodel

/**
 * The lock CloseableRegistry synchronizes on; on the JVM any object serves as one.
 */
internal typealias LockObject = Any
