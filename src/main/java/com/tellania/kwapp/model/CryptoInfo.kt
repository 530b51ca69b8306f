/*
 * Mutable, serializable record whose five fields, including balance and usdValue, are all strings.
 */
package com.tellania.kwapp.model

import java.io.Serializable

data class CryptoInfo(
    var symbol: String,
    var desc: String,
    var balance: String,
    var balanceWei: String,
    var usdValue: String,
) : Serializable
