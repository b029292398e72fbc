package dispatch.main

/**
 * Wraps the failure of an undelivered-element handler (see invokeUndeliveredHandlerCatching).
 */
internal class UndeliveredElementException(message: String, cause: Throwable) : RuntimeException(message, cause)
