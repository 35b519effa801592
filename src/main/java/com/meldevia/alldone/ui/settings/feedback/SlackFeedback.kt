package com.meldevia.alldone.ui.settings.feedback

import kotlin.random.Random

const val MOTIVATION1 = "Have a good day!"
const val MOTIVATION2 = "No worries!"
const val MOTIVATION3 = "Cheers!"

// SlackFeedback data type
class SlackFeedback(private val name: String) {

    override fun toString(): String {

        // The upper bound is exclusive, so index is 0, 1 or 2, one for each closing line.
        var index = Random.nextInt(0, 3)// generate a random number for motivation

        val message: String

        // pick a random closing line
        when(index){
            0 -> message = MOTIVATION1
            1 -> message = MOTIVATION2
            else -> message = MOTIVATION3
        }

        // For example, name "Bug: Crash" with index 1 gives the text 'Bug: Crash, No worries!'.
        return ("{'username': 'Planndu'," + "'text':" + "'" + "${escape(name)}" + ", " + "$message" + "'" + " }")
    }

    // escape characters that would end the quoted text or break the payload
    private fun escape(s: String): String {
        val sb = StringBuilder()
        for (c in s) {
            when {
                c == '\\' -> sb.append("\\\\")
                c == '\'' || c == '"' || c < ' ' -> sb.append("\\u%04x".format(c.code))
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

}
