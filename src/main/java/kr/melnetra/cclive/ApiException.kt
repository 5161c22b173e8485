/*
 * Exception type Api throws for HTTP failures and missing pairing.
 */
package kr.melnetra.cclive

class ApiException(msg: String) : Exception(msg)
