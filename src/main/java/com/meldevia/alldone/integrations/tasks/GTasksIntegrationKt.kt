/*
 * Holds the Google Tasks OAuth scope that both the sign-in options and the credential request.
 */
@file:JvmName("GTasksIntegrationKt")

package com.meldevia.alldone.integrations.tasks

const val TASK_SCOPE = "https://www.googleapis.com/auth/tasks"
