/*
 * Default webhook base URL, used unless a system property overrides it.
 */
package com.meldevia.alldone.remote

const val SLACK_WEBHOOK_URL = "https://hooks.slack.com/"
