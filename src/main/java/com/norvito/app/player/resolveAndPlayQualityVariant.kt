/*
 * Resolves a chosen quality variant through the repository; success plays the resolved source in
 * the session, failure clears loading and buffering and shows an error.
 */
package com.norvito.app.player

import com.norvito.app.model.StreamQualityVariant
import com.norvito.app.model.StreamSource
import com.norvito.app.repository.SourceRepository

internal suspend fun resolveAndPlayQualityVariant(
    repository: SourceRepository,
    source: StreamSource,
    variant: StreamQualityVariant,
    sessionVm: PlayerSessionViewModel,
    vm: PlayerViewModel
) {
    repository.resolveQualityVariant(source, variant)
        .onSuccess { resolvedSource ->
            sessionVm.playSource(resolvedSource)
        }
        .onFailure { err ->
            vm.setLoading(false)
            vm.setBuffering(false)
            // Fixed text is shown when the exception carries no localized message.
            vm.setError(err.localizedMessage ?: "This quality could not be prepared")
        }
}
