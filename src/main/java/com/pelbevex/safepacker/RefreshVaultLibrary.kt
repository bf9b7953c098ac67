package com.pelbevex.safepacker

/**
 * Re-reads the archive library whenever the Vault screen is on top.
 */
suspend fun refreshVaultLibrary(state: AppState) {
    // Any other screen skips the refresh, so the library is only re-read while the Vault is
    // showing.
    if (state.current is Screen.Vault) {
        state.library.refresh()
    }
}
