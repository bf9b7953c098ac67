/*
 * Lists the destinations the back stack can hold; only FolderBrowser carries data, its root folder
 * path.
 */
package com.pelbevex.safepacker

// Navigation destinations.
sealed interface Screen {
    data object Vault : Screen
    data object Passwords : Screen
    data object Settings : Screen
    data object Licenses : Screen
    data class FolderBrowser(val rootPath: String) : Screen
}
