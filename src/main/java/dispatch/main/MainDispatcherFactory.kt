package dispatch.main

import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * A service-provider interface (SPI) for the Main dispatcher factory.
 *
 * If there is more than one implementation of the [MainDispatcherFactory] in the classpath,
 * then the one with the higher [loadPriority] is chosen.
 */
internal interface MainDispatcherFactory {
    /**
     * Creates the Main dispatcher.
     *
     * @param allFactories all the main dispatcher factories in the classpath.
     */
    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Callers run this through tryCreateDispatcher, so anything thrown here is rethrown as the
     * cause. allFactories also contains this factory itself.
     */
    fun createDispatcher(allFactories: List<MainDispatcherFactory>): MainCoroutineDispatcher

    /**
     * The hint passed along when this factory fails to create the dispatcher.
     */
    val hintOrNull: String?

    /**
     * The priority of the given factory. In case of the tie between implementations,
     * the first one loaded is chosen.
     */
    val loadPriority: Int
}
