/*
 * Carries an HTTP status code alongside the readable message as an IOException.
 */
package ru.ralvotor.courier

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
