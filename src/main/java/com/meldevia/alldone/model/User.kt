/*
 * Holds a user's profile, experience, optional badge and picture, and a list of points; every
 * property has a default, so User() is valid.
 */
package com.meldevia.alldone.model

import com.meldevia.alldone.model.Point

data class User(
    val email: String = "",
    val fullName: String = "",
    val socialId: String = "",
    val profilePic: String? = null,
    val exp: Int = 0,
    val badge: String? = null,
    val listOfPoints: List<Point> = emptyList()
)
