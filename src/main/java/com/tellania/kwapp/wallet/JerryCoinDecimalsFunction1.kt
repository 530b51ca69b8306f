/*
 * Captures Uint8 as a generic type web3j can resolve for ABI decoding.
 */
package com.tellania.kwapp.wallet

import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.generated.Uint8

class JerryCoinDecimalsFunction1 : TypeReference<Uint8>()
