package com.pelbevex.safepacker.update

/** A release newer than the running app: its version name and the package's address. */
data class UpdateInfo(val version: String, val url: String)
