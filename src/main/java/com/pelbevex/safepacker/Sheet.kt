package com.pelbevex.safepacker

// The modal sheet shown over the current screen; None means no sheet is open.
sealed interface Sheet {
    data object None : Sheet
    data class Pack(val paths: List<String>, val names: List<String>) : Sheet
    /**
     * Holds both the id and the path so the sheet can unlock without looking the archive up again.
     */
    data class Unlock(val archiveId: String, val archivePath: String, val archiveName: String) : Sheet
    data object AddPassword : Sheet
}
