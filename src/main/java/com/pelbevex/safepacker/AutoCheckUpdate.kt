/*
 * Checks for an update once per AppState and stores any result in pendingUpdate.
 */
package com.pelbevex.safepacker

import android.content.Context
import com.pelbevex.safepacker.update.UpdateChecker

suspend fun autoCheckUpdate(state: AppState, context: Context) {
    if (state.didAutoCheckUpdate) return
    // The flag is set before the suspending check, so a null result is not retried.
    state.didAutoCheckUpdate = true
    UpdateChecker.check(context)?.let {
        state.pendingUpdate = it
    }
}
