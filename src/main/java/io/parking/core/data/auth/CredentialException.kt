package io.parking.core.data.auth

/**
 * Base of the login and PIN errors shown on the code and PIN screens.
 */
open class CredentialException(
    message: String? = null,
    val desiredLength: Int? = null
) : Exception(message)

/**
 * The entry does not have the required length.
 */
class InvalidInputException(length: Int) : CredentialException("Input must be $length characters", length)

/**
 * The entry and its confirmation differ.
 */
class MismatchedInputException : CredentialException("Inputs do not match")

/**
 * The server rejected the code or PIN; the message is the server's.
 */
class WrongCredentialException(message: String?) : CredentialException(message)

/**
 * Any other failure while checking credentials.
 */
class UnknownErrorException : CredentialException("Unknown error")
