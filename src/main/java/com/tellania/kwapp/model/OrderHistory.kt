/*
 * Holds one order record as mutable String fields, all defaulting to empty, and implements
 * Serializable so instances can pass through Java serialization.
 */
package com.tellania.kwapp.model

import java.io.Serializable

/**
 * As a data class, its equals and hashCode cover all sixteen fields.
 */
data class OrderHistory(
    var sellerType : String = "",
    var transNo : String = "",
    var productId : String = "",
    var productName : String = "",
    var qty : String = "",
    var price : String = "",
    var orgPrice : String = "",
    var mobile : String = "",
    var email : String = "",
    var status : String = "",
    var date : String = "",
    var serialKey : String = "",
    var amount : String = "",
    var currency : String = "",
    var countryCode : String = "",
    var imgLink : String = "",
) : Serializable
