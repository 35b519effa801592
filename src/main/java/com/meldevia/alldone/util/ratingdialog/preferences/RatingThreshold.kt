package com.meldevia.alldone.util.ratingdialog.preferences

/**
 * The number of stars from which a rating counts as good: good ratings go on to the store, the
 * others to the feedback form.
 */
enum class RatingThreshold(val stars: Int) {
    ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5)
}
