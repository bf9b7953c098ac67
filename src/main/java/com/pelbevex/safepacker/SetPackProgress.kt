package com.pelbevex.safepacker

fun setPackProgress(state: AppState, frac: Double) {
    val (n, _) = state.progress
    // The first progress value is kept; the fraction is narrowed to Float.
    state.progress = state.progress.copy(n, frac.toFloat())
}
