@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package dispatch.main

import kotlinx.coroutines.classSimpleName
import kotlinx.coroutines.hexAddress

/**
 * Abstract. Subclasses define prepare. toString joins classSimpleName and hexAddress with '@'.
 */
abstract class AtomicOpDesc {
    abstract fun prepare(affected: Any?): Any?
    override fun toString(): String = "${classSimpleName}@${hexAddress}"
}
