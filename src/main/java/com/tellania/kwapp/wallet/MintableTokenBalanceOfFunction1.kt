/*
 * Captures Uint256 at runtime so web3j knows the decoded output type.
 */
package com.tellania.kwapp.wallet

import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.generated.Uint256

class MintableTokenBalanceOfFunction1 : TypeReference<Uint256>()
