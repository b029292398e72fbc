package dispatch.main

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException

/**
 * The cancellation cause is ignored. The handler always runs for the given element, whatever the
 * cause.
 */
internal fun <E> ((E) -> Unit).toCancellationHandler(element: E, context: CoroutineContext): (Throwable) -> Unit =
    { _: Throwable -> invokeUndeliveredHandler(element, context) }

@OptIn(InternalCoroutinesApi::class)
internal fun <E> ((E) -> Unit).invokeUndeliveredHandler(element: E, context: CoroutineContext) {
    // With null passed, any failure yields a new exception, which goes to handleCoroutineException with the
    // context. If the handler succeeds, nothing is reported.
    invokeUndeliveredHandlerCatching(element, null)?.let { exception ->
        handleCoroutineException(context, exception)
    }
}

// Returns the exception to report; a further failure is added as suppressed to an existing one.
internal fun <E> ((E) -> Unit).invokeUndeliveredHandlerCatching(
    element: E,
    undeliveredElementException: UndeliveredElementException? = null
): UndeliveredElementException? {
    try {
        invoke(element)
    } catch (e: Throwable) {
        // A new wrapper is made when there is none yet, or when the existing one already wraps
        // this same throwable. This keeps one throwable from being recorded twice.
        if (undeliveredElementException == null || undeliveredElementException.cause === e) {
            return UndeliveredElementException("Exception in undelivered element handler for $element", e)
        }
        undeliveredElementException.addSuppressed(e)
    }
    return undeliveredElementException
}
