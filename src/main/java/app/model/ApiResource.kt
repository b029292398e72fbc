/*
 * Wraps a result with a status, optional data and optional message; each factory method fixes the
 * status for its case.
 */
package app.model

data class ApiResource<out T>(val status: ResourceStatus, val data: T?, val message: String? = null) {
    companion object ResourceFactory {
        fun <T> success(data: T?): ApiResource<T> =
            ApiResource(ResourceStatus.SUCCESS, data, null)

        /**
         * Error results can still carry data beside the message.
         */
        fun <T> error(message: String, data: T?): ApiResource<T> =
            ApiResource(ResourceStatus.ERROR, data, message)
    }
}
