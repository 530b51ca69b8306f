/*
 * Captures Bool so web3j can decode a returned boolean ABI value.
 */
package com.tellania.kwapp.wallet

import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Bool

class RankingballGoldTransfersEnabledFunction1 : TypeReference<Bool>()
