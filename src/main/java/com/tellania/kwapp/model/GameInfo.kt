/*
 * Immutable data class holding one game item's fields, with prices and totals kept as strings.
 */
package com.tellania.kwapp.model

data class GameInfo (
    val itemNumber: Int,
    val gameCode: String,
    val itemResId: Int,
    val itemTotalNumber: String,
    val id: String,
    val name: String,
    val priceUsd: String,
    val imgLink: String
)
