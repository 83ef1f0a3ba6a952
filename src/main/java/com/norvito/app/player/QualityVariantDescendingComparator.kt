package com.norvito.app.player

import com.norvito.app.model.StreamQualityVariant

import kotlin.comparisons.compareValues

// Orders variants from the highest to the lowest quality score.
private object QualityVariantDescendingComparator : Comparator<StreamQualityVariant> {
    /**
     * Right is scored before left, so higher scores sort first; equal scores return zero.
     */
    override fun compare(
        left: StreamQualityVariant,
        right: StreamQualityVariant
    ): Int = compareValues(qualityVariantScore(right), qualityVariantScore(left))
}
