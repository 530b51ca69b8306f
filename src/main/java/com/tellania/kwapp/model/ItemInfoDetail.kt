/*
 * Holds one item's details in mutable String fields that all start empty, plus two string lists.
 * Serializable lets an instance be written with Java serialization, which works because String and
 * ArrayList are serializable too.
 */
package com.tellania.kwapp.model

import java.io.Serializable
import java.util.ArrayList

class ItemInfoDetail : Serializable {
    var itemId: String = ""
    var name: String = ""
    var qty: String = ""
    var fullPrice: String = ""
    var price: String = ""
    var discountRate: String = ""
    var desc: String = ""
    var region: String = ""
    var productId: String = ""
    var catalogId: String = ""
    var sellerType: String = ""
    var minAmount: String = ""
    var maxAmount: String = ""
    var countryCode: String = ""
    var paymentHash: String = ""
    var brandId: String = ""
    var brandName: String = ""
    var imgLink_t: String = ""
    var imgLink_s: String = ""
    var imgLink_c: String = ""
    var imgLink_b: String = ""
    /**
     * Each list starts empty and separate, and nothing here keeps amountLists and hashLists the
     * same length.
     */
    var amountLists: ArrayList<String> = ArrayList<String>()
    var hashLists: ArrayList<String> = ArrayList<String>()
}
