/*
 * Exposes a KClass's qualifiedName, which is null for local or anonymous classes.
 */
package app.viewmodel

import kotlin.reflect.KClass

val <T : Any> KClass<T>.canonicalName: String?
    get() = this.qualifiedName
