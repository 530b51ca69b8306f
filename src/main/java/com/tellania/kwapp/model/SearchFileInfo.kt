/*
 * Pairs a file's name with its path as one immutable value.
 */
package com.tellania.kwapp.model

data class SearchFileInfo(val fileName: String,
						   val filePath: String)
