/*
 * Open base type holding one mutable checked flag for subclasses to extend.
 */
package com.meldevia.alldone.ui.task.adapter

open class Checkable(var checked: Boolean)
