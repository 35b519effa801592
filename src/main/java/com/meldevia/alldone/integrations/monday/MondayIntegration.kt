/*
 * Declares a class that has no constructor parameters, members, state or behaviour.
 */
package com.meldevia.alldone.integrations.monday

class MondayIntegration
