/*
 * Loads the blocked-domain list from the app's assets through an activity context. It then checks
 * that containsDisposableEmail matches a listed domain and a subdomain of one, but not an ordinary
 * address.
 */
package com.meldevia.alldone.login

import android.app.Activity
import android.app.Application
import com.meldevia.alldone.util.EmailCheckUtil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmailCheckUtilTest {

    /** A blank line in the list would end every address and so block them all. */
    @Test
    fun blockedDomainsListBlocksDisposableDomainsAndTheirSubdomainsOnly() {
        val list = EmailCheckUtil.getDataFromAssets(Robolectric.buildActivity(Activity::class.java).get())

        assertTrue(list.isNotEmpty() && list.none { it.isBlank() })
        assertTrue(EmailCheckUtil.containsDisposableEmail("kim@yopmail.com", list))
        assertTrue(EmailCheckUtil.containsDisposableEmail("kim@eu.mailinator.com", list))
        // example.org is not on the list, so this address must pass.
        assertFalse(EmailCheckUtil.containsDisposableEmail("kim@example.org", list))
    }
}
