/*
 * Java-serializable holder whose properties all have defaults, so it is built empty and then
 * filled by assignment.
 */
package com.tellania.kwapp.model

import java.io.Serializable

/**
 * Not a data class, so equality and hashCode go by identity.
 */
class ItemInfo: Serializable {
    var code: String = ""
    var id: String = ""
    var name: String = ""
    var region: String = ""
    var basePrice:String = ""
    var priceUsd:String = ""
    var imgLink:String = ""
    var mobile:String = ""
    var sellerType:String = ""
    var productId: String = ""
    var catalogId: String = ""
    var desc: String = ""
    var baseAmount: String = ""
    var minAmount: String = ""
    var maxAmount: String = ""
    var countryCode: String = ""
    var catalogName: String = ""
    var paymentHash: String = ""
    var brandId: String = ""
    var brandName: String = ""
    var currencyCode: String=""
    /**
     * Each instance gets its own new lists, and both start empty.
     */
    var amountLists = ArrayList<String>()
    var hashLists = ArrayList<String>()
    /**
     * Stays zero until assigned.
     */
    var exchangeRate: Float = 0.0f
}
