/*
 * Utf8String is captured so web3j can decode a dynamic string result.
 */
package com.tellania.kwapp.wallet

import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Utf8String

class RankingballGoldSymbolFunction1 : TypeReference<Utf8String>()
