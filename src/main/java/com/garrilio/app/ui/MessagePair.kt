/*
 * Packs a Long and a String into a Pair, Long first.
 */
package com.garrilio.app.ui

internal fun messagesPair(a: Long, b: String): Pair<Long, String> = a to b
