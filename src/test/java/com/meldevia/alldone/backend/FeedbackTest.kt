/*
 * Posts feedback through FeedbackManager to the webhook that BackendServer stands up, and reads
 * the JSON body the server kept. A plain Application replaces the app's own, so the app's start-up
 * does not run around these calls. Each test starts its own server inside offMain because the post
 * blocks.
 */
package com.meldevia.alldone.backend

import com.meldevia.alldone.offMain
import com.meldevia.alldone.remote.FeedbackManager
import com.meldevia.alldone.ui.settings.feedback.SlackFeedback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FeedbackTest {

    @Test
    fun feedbackPostedReachesTheWebhook() = offMain {
        val server = BackendServer.start()

        val answer = FeedbackManager.postFeedback(SlackFeedback("Bug: list is empty. User: ada@example.org"))

        assertNotNull(answer)
        // The most recent post; earlier tests' posts may also be in the list.
        val kept = server.feedback.last()
        assertEquals("Planndu", kept.get("username").asString)
        // startsWith, because more text follows the message after ", ".
        assertTrue(kept.get("text").asString.startsWith("Bug: list is empty. User: ada@example.org, "))
    }

    @Test
    fun feedbackWithQuotesReachesTheWebhookAsTyped() = offMain {
        val server = BackendServer.start()

        assertNotNull(FeedbackManager.postFeedback(SlackFeedback("Bug: can't save \"Milk\"")))
        // The quotes arrive as typed, so the body's JSON escaping round-trips.
        assertTrue(server.feedback.last().get("text").asString.startsWith("Bug: can't save \"Milk\", "))
    }
}
