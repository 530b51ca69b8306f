/*
 * Holds one wallet's type, password, address, keystore file name, path and mnemonic as mutable
 * fields defaulting to zero or empty.
 */
package com.tellania.kwapp.model

data class WalletAccount(var walletType : Int = 0,
                         var password: String = "",
                         var address: String = "",
                         var keystoreFileName: String = "",
                         var path: String = "",
                         var mnemonic: String = "")
