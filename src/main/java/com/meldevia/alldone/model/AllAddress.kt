/*
 * Pairs short and full address text with an optional list of Android Address objects.
 */
package com.meldevia.alldone.model

import android.location.Address

class AllAddress(
    val shortAddress: String,
    val fullAddress: String,
    val list: List<Address>? = null
)
