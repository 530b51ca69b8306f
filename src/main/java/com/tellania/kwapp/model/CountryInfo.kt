/*
 * Mutable, serializable record of one country's codes, currency and pricing values, each
 * defaulting to zero or an empty string. Both methods change this instance in place rather than
 * returning a new one, so every holder of the reference sees the result.
 */
package com.tellania.kwapp.model

import java.io.Serializable

data class CountryInfo(
    var index: Int = 0,
    var name: String = "",
    var countryCode: String = "",
    var cityCode: String = "",
    var tel: String = "",
    var nameOriginal: String = "",
    var cc2: String = "",
    var currency: String = "",
    var coinPrice: Int = 0,
    var decimalPosition: Int = 0,
    var exchangeRate: Float = 0F,
    var catalogIndex: Int = 0,
) : Serializable {


    /**
     * Afterwards the object equals CountryInfo(), since these are the constructor defaults.
     */
    fun init() {
        index = 0
        name = ""
        countryCode = ""
        cityCode = ""
        tel = ""
        nameOriginal = ""
        cc2 = ""
        currency = ""
        coinPrice = 0
        decimalPosition = 0
        exchangeRate = 0F
        catalogIndex = 0
    }

    /**
     * Copies all twelve fields, so any new field must be added here too.
     */
    fun initWithCountryInfo(countryInfo: CountryInfo) {

        index = countryInfo.index
        name = countryInfo.name
        countryCode = countryInfo.countryCode
        cityCode = countryInfo.cityCode
        tel = countryInfo.tel
        nameOriginal = countryInfo.nameOriginal
        cc2 = countryInfo.cc2
        currency = countryInfo.currency
        coinPrice = countryInfo.coinPrice
        decimalPosition = countryInfo.decimalPosition
        exchangeRate = countryInfo.exchangeRate
        catalogIndex = countryInfo.catalogIndex
    }
}
