/*
 * Captures Address as the web3j type reference for a decoded output value.
 */
package com.tellania.kwapp.wallet

import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address

class MintableTokenOwnerFunction1 : TypeReference<Address>()
