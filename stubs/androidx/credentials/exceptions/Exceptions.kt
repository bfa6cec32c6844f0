// Stand-ins for Credential Manager's errors.
package androidx.credentials.exceptions

/**
 * No type string, unlike the library's.
 */
open class GetCredentialException(message: String) : Exception(message)

class NoCredentialException(message: String) : GetCredentialException(message)

class GetCredentialCancellationException(message: String) : GetCredentialException(message)

class ClearCredentialException(message: String) : Exception(message)
