/*
 * Declares a singleton object that has no members, state or behaviour at all.
 */
package com.meldevia.alldone.integrations.slack

object SlackIntegration
