/*
 * Immutable title and desc pair; data class equality compares both strings.
 */
package com.tellania.kwapp.model

data class DescText (
    val title: String,
    val desc: String
)
