/*
 * Holds account login details; server settings default to a new ServerConfig.
 */
package com.garrilio.app.mail

data class Credentials(
    val email: String,
    val password: String,
    val displayName: String,
    val server: ServerConfig = ServerConfig(),
)
