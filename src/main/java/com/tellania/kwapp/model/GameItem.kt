/*
 * Mutable, Java-serializable data class describing one item, with text fields for pricing and
 * delivery and numeric fields for type, count, discount and VAT.
 */
package com.tellania.kwapp.model

import java.io.Serializable

/**
 * Every property is a var, so changing one after storing the object in a hash-based collection
 * alters its hashCode.
 */
data class GameItem(var name: String,
                    var special: String,
                    var desc: String,
                    var price: String,
                    var priceFull: String,
                    var totalNumber: String,
                    var region: String,
                    var delivery: String,
                    var deliveryTime: String,
                    var type: Int,
                    var number: Int,
                    var discount: Float,
                    var vat: Int,
                    var resIdS: Int,
                    var resIdL: Int,
                    var resIdBG: Int,
                    var resIdM: Int,
                    var date: String) : Serializable
