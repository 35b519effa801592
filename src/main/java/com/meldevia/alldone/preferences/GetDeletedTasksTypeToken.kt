package com.meldevia.alldone.preferences

import com.google.gson.reflect.TypeToken
import com.meldevia.alldone.model.Task

/**
 * A class for JSON TypeToken.
 */
class GetDeletedTasksTypeToken : TypeToken<List<Task>>()
