/*
 * These keys name the input Data values shared by callers and the task update and delete workers.
 */
@file:JvmName("UpdateTaskWorkerKt")

package com.meldevia.alldone.service

/**
 * The value must be an integer in string form, or the update worker fails.
 */
const val WORKER_UPDATE_TASK_ID: String = "task_id"
const val WORKER_UPDATE_TASK_TITLE: String = "task_title"
const val WORKER_UPDATE_TASK_DESC: String = "task_desc"
const val WORKER_UPDATE_TASK_DESC2: String = "task_desc2"
const val WORKER_UPDATE_WITHOUT_UI: String = "without_ui"
const val WORKER_DELETE_TASK_ID: String = "delete_task_id"
