/*
 * Captures the full generic map type so Gson can deserialize it.
 */
package com.meldevia.alldone.preferences

import com.google.gson.reflect.TypeToken

class SortOrderTypeToken : TypeToken<HashMap<Int, Pair<Int, Int>>>()
