/*
 * Four distinct integer codes, 0 through 3, for edit-text, checkbox, number and bullet.
 */
@file:JvmName("CheckboxAdapterKt")

package com.meldevia.alldone.ui.task.adapter

const val TYPE_EDIT_TEXT = 0
const val TYPE_CHECKBOX = 1
const val TYPE_NUMBER = 2
const val TYPE_BULLET = 3
