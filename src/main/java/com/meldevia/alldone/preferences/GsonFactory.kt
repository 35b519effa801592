/*
 * Each call returns a new Gson with default configuration.
 */
package com.meldevia.alldone.preferences

import com.google.gson.Gson

internal object GsonFactory : () -> Gson {
    override fun invoke(): Gson = Gson()
}
