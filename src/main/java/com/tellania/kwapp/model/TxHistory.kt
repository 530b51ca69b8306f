/*
 * Holds one mutable transaction-history row, with every field kept as text.
 */
package com.tellania.kwapp.model

data class TxHistory(
    var date: String,
    var amount: String,
    var symbol: String,
    var status: String,
    var txhash: String
)
