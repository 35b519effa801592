/*
 * Notification ids and channel settings for the package: two internal notification ids, general
 * and timer, and eight channels, each pairing a user-visible name with its channel id.
 */
@file:JvmName("NotificaitonHelperKt")

package com.meldevia.alldone.service

internal const val NOTIFICATION_ID = 101

internal const val NOTIFICATION_ID_TIMER = 102

const val CHANNEL_NAME = "Reminders"

const val CHANNEL_ID = "01"

const val CHANNEL_NAME_2 = "Focus"

const val CHANNEL_ID_2 = "02"

const val CHANNEL_NAME_3 = "Gamification"

const val CHANNEL_ID_3 = "03"

const val CHANNEL_NAME_4 = "Important messages"

const val CHANNEL_ID_4 = "04"

const val CHANNEL_NAME_5 = "Weekly tips"

const val CHANNEL_ID_5 = "05"

const val CHANNEL_NAME_6 = "Promotion"

const val CHANNEL_ID_6 = "06"

const val CHANNEL_NAME_TIMER = "Focus timer"

const val CHANNEL_ID_TIMER = "channel_timer"

const val CHANNEL_NAME_AUDIO = "Audio"

const val CHANNEL_ID_AUDIO = "channel_audio"
