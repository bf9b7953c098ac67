package com.pelbevex.safepacker.ui.sheets

// Archive format option: display label, format kind code and file extension.
internal data class PackFormat(val label: String, val kind: Int, val ext: String)
