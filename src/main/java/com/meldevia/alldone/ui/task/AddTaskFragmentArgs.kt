/*
 * Carries ten optional strings and one optional string array for the add-task screen, and converts
 * them to and from a Bundle and a SavedStateHandle. toBundle and toSavedStateHandle write every
 * field under its own key, nulls included. fromBundle and fromSavedStateHandle read the same keys
 * back, so a round trip through either container restores the same values. The key strings are
 * repeated literally in all four methods and must stay identical, because a key renamed in only
 * one place reads back as null rather than failing. A missing key and a stored null both yield
 * null.
 */
package com.meldevia.alldone.ui.task

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * Every field is nullable and defaults to null, so any subset may be passed. Because listOfGroups
 * is an array, the generated equals and hashCode compare it by reference, so two instances holding
 * arrays with the same contents are not equal.
 */
data class AddTaskFragmentArgs(
    val taskId: String? = null,
    val groupName: String? = null,
    val listOfGroups: Array<String>? = null,
    val priority: String? = null,
    val status: String? = null,
    val bgColor: String? = null,
    val date: String? = null,
    val repeat: String? = null,
    val title: String? = null,
    val body: String? = null,
    val reminderDate: String? = null
) : NavArgs {
    /**
     * Writes all eleven keys even when a value is null, so the resulting bundle always contains
     * every key; fromBundle then reads those nulls back unchanged.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("taskId", this.taskId)
        result.putString("groupName", this.groupName)
        // The whole array is stored under one key rather than element by element; fromBundle reads
        // it back with getStringArray under the same key.
        result.putStringArray("listOfGroups", this.listOfGroups)
        result.putString("priority", this.priority)
        result.putString("status", this.status)
        result.putString("bgColor", this.bgColor)
        result.putString("date", this.date)
        result.putString("repeat", this.repeat)
        result.putString("title", this.title)
        result.putString("body", this.body)
        result.putString("reminderDate", this.reminderDate)
        return result
    }

    /**
     * Mirrors toBundle key for key, which lets fromSavedStateHandle restore the same values from a
     * handle built here.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result["taskId"] = this.taskId
        result["groupName"] = this.groupName
        result["listOfGroups"] = this.listOfGroups
        result["priority"] = this.priority
        result["status"] = this.status
        result["bgColor"] = this.bgColor
        result["date"] = this.date
        result["repeat"] = this.repeat
        result["title"] = this.title
        result["body"] = this.body
        result["reminderDate"] = this.reminderDate
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AddTaskFragmentArgs {
            // Sets the class loader the bundle uses when it unparcels its contents; it comes
            // before the first read so that every following lookup uses it.
            bundle.setClassLoader(AddTaskFragmentArgs::class.java.classLoader)
            // Each argument follows the same pattern: a present key is read with its typed getter,
            // and an absent key becomes null. For example, a bundle holding only taskId produces
            // args with taskId set and the other ten fields null.
            val __taskId : String?
            if (bundle.containsKey("taskId")) {
                // Bundle typed getters return null when the stored value is of another type, so a
                // non-string value under this key also ends up as null instead of throwing.
                __taskId = bundle.getString("taskId")
            } else {
                __taskId = null
            }
            val __groupName : String?
            if (bundle.containsKey("groupName")) {
                __groupName = bundle.getString("groupName")
            } else {
                __groupName = null
            }
            val __listOfGroups : Array<String>?
            if (bundle.containsKey("listOfGroups")) {
                __listOfGroups = bundle.getStringArray("listOfGroups")
            } else {
                __listOfGroups = null
            }
            val __priority : String?
            if (bundle.containsKey("priority")) {
                __priority = bundle.getString("priority")
            } else {
                __priority = null
            }
            val __status : String?
            if (bundle.containsKey("status")) {
                __status = bundle.getString("status")
            } else {
                __status = null
            }
            val __bgColor : String?
            if (bundle.containsKey("bgColor")) {
                __bgColor = bundle.getString("bgColor")
            } else {
                __bgColor = null
            }
            val __date : String?
            if (bundle.containsKey("date")) {
                __date = bundle.getString("date")
            } else {
                __date = null
            }
            val __repeat : String?
            if (bundle.containsKey("repeat")) {
                __repeat = bundle.getString("repeat")
            } else {
                __repeat = null
            }
            val __title : String?
            if (bundle.containsKey("title")) {
                __title = bundle.getString("title")
            } else {
                __title = null
            }
            val __body : String?
            if (bundle.containsKey("body")) {
                __body = bundle.getString("body")
            } else {
                __body = null
            }
            val __reminderDate : String?
            if (bundle.containsKey("reminderDate")) {
                __reminderDate = bundle.getString("reminderDate")
            } else {
                __reminderDate = null
            }
            // Arguments are passed by position, so their order must match the constructor's
            // parameter order exactly; swapping two String parameters would still compile and
            // silently move values between fields.
            return AddTaskFragmentArgs(__taskId, __groupName, __listOfGroups, __priority, __status,
                    __bgColor, __date, __repeat, __title, __body, __reminderDate)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AddTaskFragmentArgs {
            // Reads the same eleven keys as fromBundle, using contains so that a key never set on
            // the handle maps to null.
            val __taskId : String?
            if (savedStateHandle.contains("taskId")) {
                // The generic get is cast to the declared type on assignment, so a value of
                // another type stored under this key raises a ClassCastException here instead of
                // becoming null.
                __taskId = savedStateHandle["taskId"]
            } else {
                __taskId = null
            }
            val __groupName : String?
            if (savedStateHandle.contains("groupName")) {
                __groupName = savedStateHandle["groupName"]
            } else {
                __groupName = null
            }
            val __listOfGroups : Array<String>?
            if (savedStateHandle.contains("listOfGroups")) {
                __listOfGroups = savedStateHandle["listOfGroups"]
            } else {
                __listOfGroups = null
            }
            val __priority : String?
            if (savedStateHandle.contains("priority")) {
                __priority = savedStateHandle["priority"]
            } else {
                __priority = null
            }
            val __status : String?
            if (savedStateHandle.contains("status")) {
                __status = savedStateHandle["status"]
            } else {
                __status = null
            }
            val __bgColor : String?
            if (savedStateHandle.contains("bgColor")) {
                __bgColor = savedStateHandle["bgColor"]
            } else {
                __bgColor = null
            }
            val __date : String?
            if (savedStateHandle.contains("date")) {
                __date = savedStateHandle["date"]
            } else {
                __date = null
            }
            val __repeat : String?
            if (savedStateHandle.contains("repeat")) {
                __repeat = savedStateHandle["repeat"]
            } else {
                __repeat = null
            }
            val __title : String?
            if (savedStateHandle.contains("title")) {
                __title = savedStateHandle["title"]
            } else {
                __title = null
            }
            val __body : String?
            if (savedStateHandle.contains("body")) {
                __body = savedStateHandle["body"]
            } else {
                __body = null
            }
            val __reminderDate : String?
            if (savedStateHandle.contains("reminderDate")) {
                __reminderDate = savedStateHandle["reminderDate"]
            } else {
                __reminderDate = null
            }
            // Uses the same positional order as fromBundle, so args built by toSavedStateHandle
            // come back with each value in its original field.
            return AddTaskFragmentArgs(__taskId, __groupName, __listOfGroups, __priority, __status,
                    __bgColor, __date, __repeat, __title, __body, __reminderDate)
        }
    }
}
