/*
 * Sends user feedback as a string to a webhook through a lazily built Retrofit instance. The first
 * call to getAPI builds and caches that instance, and each call then creates a fresh SlackApi
 * proxy from it. postFeedback turns any failure into a null result.
 */
package com.meldevia.alldone.remote

import com.meldevia.alldone.ui.settings.feedback.SlackFeedback

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit

object FeedbackManager {
    private var retrofit: Retrofit? = null
    private fun getAPI(): SlackApi? {
        var api: SlackApi? = null
        val httpLoggingInterceptor = HttpLoggingInterceptor().apply {
            setLevel(HttpLoggingInterceptor.Level.BODY)
        }
        val client = OkHttpClient.Builder()
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .connectTimeout(120, TimeUnit.SECONDS)
            .addInterceptor(httpLoggingInterceptor)
            .addInterceptor(httpLoggingInterceptor())
            .build()
        // Only the first call builds Retrofit, so the client and base URL chosen then stay in use.
        // The alldone.webhook.url system property is read once and falls back to SLACK_WEBHOOK_URL
        // when unset.
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("alldone.webhook.url", SLACK_WEBHOOK_URL))
                .client(client)
                .build()
        }

        retrofit?.also {
            api = it.create(SlackApi::class.java)
        }
        return api
    }

    /**
     * Sends slackNotification.toString() as the body, and returns null when no API is available or
     * the request throws.
     */
    suspend fun postFeedback(slackNotification: SlackFeedback): ResponseBody? {
        return try {
            val api = getAPI() ?: return null
            api.postFeedback(
                slackNotification.toString()
            )

        } catch (e: Exception) {
            null
        }
    }

    private fun httpLoggingInterceptor() = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }
}
