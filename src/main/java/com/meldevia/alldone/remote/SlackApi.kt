/*
 * Declares one Retrofit call that posts a form-encoded field named payload to a fixed path and
 * returns the raw body.
 */
package com.meldevia.alldone.remote

import okhttp3.ResponseBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface SlackApi {
    @FormUrlEncoded
    @POST("services/SLACK_TEAM_ID/SLACK_CHANNEL_ID/SLACK_WEBHOOK_TOKEN")
    suspend fun postFeedback(
        @Field("payload") slackNotificationMessage: String
    ): ResponseBody
}
