/*
 * A titled text template keyed by an integer id, with all three fields non-null.
 */
package com.meldevia.alldone.model

data class Template(
    val id:Int,
    val title:String,
    val body:String
)
