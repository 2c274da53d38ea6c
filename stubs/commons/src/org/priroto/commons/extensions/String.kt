// Stand-in for the commons library's String extensions, written from their callers in this repo.
package org.priroto.commons.extensions

/**
 * Comparison form of a phone number: digits only, last 9 kept. For example, "+1 (555) 123-0001"
 * gives "551230001".
 */
fun String.trimToComparableNumber(): String = filter(Char::isDigit).takeLast(9)
