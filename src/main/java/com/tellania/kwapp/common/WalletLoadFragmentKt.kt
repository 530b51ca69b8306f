/*
 * Holds argument-key constants that are private to this file.
 */
@file:JvmName("WalletLoadFragmentKt")

package com.tellania.kwapp.common

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
