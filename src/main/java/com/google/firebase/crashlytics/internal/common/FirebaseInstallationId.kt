/*
 * Holds a Firebase installation id and its auth token, either of which may be null.
 */
package com.google.firebase.crashlytics.internal.common

internal data class FirebaseInstallationId(
    val fid: String?,
    val authToken: String?,
)
