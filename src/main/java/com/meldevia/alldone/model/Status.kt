/*
 * Enumerates six outcome states, ranging from success and errors to loading.
 */
package com.meldevia.alldone.model

enum class Status{
    SUCCESS ,
    ERROR ,
    NO_INTERNET,
    USER_EXISTS,
    NOT_VERIFIED,
    LOADING
}
