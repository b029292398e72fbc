package dispatch.main

/**
 * Abstract. Subclasses define prepare. toString joins two r6.N_2 values with '@'.
 */
abstract class AtomicOpDesc {
    abstract fun prepare(affected: Any?): Any?
    override fun toString(): String = "${r6.N_2.a(this)}@${r6.N_2.b(this)}"
}
