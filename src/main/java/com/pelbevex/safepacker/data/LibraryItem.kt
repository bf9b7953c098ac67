package com.pelbevex.safepacker.data

// ===================== 数据模型 =====================
data class LibraryItem(
    val id: String,
    val type: Int,
    var name: String,
    var path: String,
    var sizeBytes: Long,
    var added: Long,
    var archiveId: String = "",
    var extractionPath: String = "",
    var imported: Boolean = false,
    var password: String = "",
    var decrypted: Boolean = false,
)
