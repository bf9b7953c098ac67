package com.pelbevex.safepacker.data

/** One saved password: a display name and the password itself. */
data class PasswordEntry(val name: String, val password: String)
