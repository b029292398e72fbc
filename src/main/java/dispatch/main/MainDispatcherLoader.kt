package dispatch.main

import java.util.ServiceLoader
import r6.D0_2

internal object MainDispatcherLoader {

    private val FAST_SERVICE_LOADER_ENABLED = systemProp("kotlinx.coroutines.fast.service.loader", true)

    /**
     * Built once, when the object is first touched. A throw during loading surfaces as an
     * initialization error of this object, not as a fallback dispatcher.
     */
    @JvmField
    val dispatcher: D0_2 = loadMainDispatcher()

    private fun loadMainDispatcher(): D0_2 {
        return try {
            val factories = ServiceLoader.load(MainDispatcherFactory::class.java, MainDispatcherFactory::class.java.classLoader)
                .iterator().asSequence().toList()
            // The highest loadPriority wins. maxByOrNull keeps the first factory on a tie. An
            // empty list reaches createMissingDispatcher, which throws.
            factories.maxByOrNull { it.loadPriority }?.tryCreateDispatcher(factories)
                ?: createMissingDispatcher()
        } catch (e: Throwable) {
            // Service loader can throw an exception as well
            createMissingDispatcher(e)
        }
    }
}
