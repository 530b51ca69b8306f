/*
 * Immutable value pairing a catalog id with its name; equality compares both.
 */
package com.tellania.kwapp.model

data class Catalog (
    val id: String,
    val name: String
)
