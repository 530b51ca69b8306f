/*
 * Holds one transaction record as plain mutable strings, with no parsing or numeric conversion of
 * any field.
 */
package com.tellania.kwapp.model

import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, and Serializable
 * lets whole instances pass through Java serialization.
 */
data class Receipt(
        var blockNumber: String = "",
        var timeStamp: String = "",
        var hash: String = "",
        var blockHash: String = "",
        var from: String = "",
        var to: String = "",
        var value: String = "",
        var amount: String = "",
        var tokenDecimal: String = "",
        var tokenSymbol: String = "",
        var gasLimit: String = "",
        var gasUsed: String = "",
        var gasPrice: String = "",
        var txreceiptStatus: String = ""
) : Serializable
