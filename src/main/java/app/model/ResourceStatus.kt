/*
 * Marks whether an ApiResource holds a success or an error.
 */
package app.model

enum class ResourceStatus {
    ERROR,
    SUCCESS,
}
