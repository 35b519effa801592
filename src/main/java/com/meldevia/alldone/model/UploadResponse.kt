/*
 * Response body whose only field, data, is a non-null string.
 */
package com.meldevia.alldone.model

data class UploadResponse(val data:String)
