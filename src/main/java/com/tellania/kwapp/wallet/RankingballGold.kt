package com.tellania.kwapp.wallet

import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.tx.Contract
import org.web3j.tx.gas.ContractGasProvider

/**
 * RBG (MiniMe) token contract wrapper; the wallet holds a reference of this type only.
 */
class RankingballGold(contractAddress: String, web3j: Web3j?, credentials: Credentials?, gasProvider: ContractGasProvider)
    : Contract("", contractAddress, web3j, credentials, gasProvider)
