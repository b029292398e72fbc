package dispatch.main

private class RemovedRef(@JvmField val ref: Node) {
    /**
     * Prints the wrapped node inside Removed[...], using the node's own string form.
     */
    override fun toString(): String = "Removed[$ref]"
}
