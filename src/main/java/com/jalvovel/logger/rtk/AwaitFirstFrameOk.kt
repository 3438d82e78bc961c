/*
 * Suspends the caller until the given deferred completes, and rethrows its exception if it
 * completed exceptionally.
 */
package com.jalvovel.logger.rtk

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitFirstFrameOk(firstFrameDeferred: CompletableDeferred<Unit>) {
    firstFrameDeferred.await()
}
