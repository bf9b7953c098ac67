package com.pelbevex.safepacker

fun setPackProgress(state: AppState, frac: Double) {
    // The running flag is kept; the fraction is narrowed to Float.
    state.progress = state.progress.copy(fraction = frac.toFloat())
}
