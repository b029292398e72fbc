/*
 * Turns dispatcher creation failures into rethrown exceptions. tryCreateDispatcher routes any
 * factory failure to createMissingDispatcher, which throws instead of returning, so a failure
 * never yields a dispatcher.
 */
package dispatch.main

import kotlinx.coroutines.MainCoroutineDispatcher

internal fun MainDispatcherFactory.tryCreateDispatcher(factories: List<MainDispatcherFactory>): MainCoroutineDispatcher =
    try {
        createDispatcher(factories)
    } catch (cause: Throwable) {
        // hintOrNull is passed along, but createMissingDispatcher does not use errorHint, so the
        // original cause propagates unchanged.
        createMissingDispatcher(cause, hintOrNull)
    }

/**
 * True only when the dispatcher's immediate variant is a MissingMainDispatcher.
 */
internal fun MainCoroutineDispatcher.isMissing(): Boolean = immediate is MissingMainDispatcher

// Always throws: the given cause if there is one, otherwise the missing-module error.
@Suppress("UNUSED_PARAMETER")
internal fun createMissingDispatcher(cause: Throwable? = null, errorHint: String? = null): MissingMainDispatcher {
    if (cause != null) throw cause
    missingDispatcher()
}

internal fun missingDispatcher(): Nothing {
    throw IllegalStateException(
        "Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, " +
                "e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'"
    )
}
