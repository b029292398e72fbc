/*
 * Supplies the current access token and a refreshed one, or null.
 */
package app.auth

interface TokenProvider {

    fun getAccessToken() : String?

    fun refreshAccessToken() : String?

}
