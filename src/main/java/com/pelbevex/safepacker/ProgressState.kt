package com.pelbevex.safepacker

/** Progress of a running operation; [fraction] is the completed share. */
data class ProgressState(val running: Boolean = false, val fraction: Float = 0f)
