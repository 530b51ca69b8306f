/*
 * Wraps a token contract through web3j so the wallet can read balances; balanceOf builds the ABI
 * call and returns it unsent.
 */
package com.tellania.kwapp.wallet

import java.math.BigInteger

import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.Type
import org.web3j.crypto.Credentials
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.RemoteFunctionCall
import org.web3j.tx.Contract
import org.web3j.tx.gas.ContractGasProvider

/**
 * RBG mintable token contract wrapper (ERC-20 view calls used by the wallet).
 */
class MintableToken(contractAddress: String, web3j: Web3j?, credentials: Credentials?, gasProvider: ContractGasProvider)
    : Contract("", contractAddress, web3j, credentials, gasProvider) {

    fun balanceOf(_owner: String): RemoteFunctionCall<BigInteger> {
        // Encodes the owner as a 160-bit address argument and decodes one return value. Nothing is
        // sent until the caller runs send() or sendAsync() on the result.
        val function = Function("balanceOf",
                listOf<Type<*>>(Address(160, _owner)),
                listOf<TypeReference<*>>(MintableTokenBalanceOfFunction1()))
        return executeRemoteCallSingleValueReturn(function, BigInteger::class.java)
    }
}
