/*
 * Mutable record holding an account's uuid, userId, email and pw strings.
 */
package com.tellania.kwapp.model

data class AccountStorage(
    var uuid: String,
    var userId: String,
    var email: String,
    var pw: String,
)
