/*
 * Holds a user profile in mutable fields with defaults, so a new instance starts logged out.
 */
package com.tellania.kwapp.model

class LoginAccount {
    /**
     * Built from four empty strings, so this field is never null.
     */
    var accountStorage: AccountStorage = AccountStorage("", "", "", "")
    var name = ""
    var birthday = ""
    var countryCode = ""
    var countryName = ""
    var cityCode = ""
    var cityName = ""
    var address = ""
    var mobile = ""
    var keypin = ""
    var isLogin = false
    /**
     * Both balances default to "0" rather than empty.
     */
    var gstPoint = "0"
    var gstCash = "0"
    var buyerLevel = "Verified"
    var sellerLevel = "Verified"
    var buyAmount = ""
    var sellAmount = ""
}
