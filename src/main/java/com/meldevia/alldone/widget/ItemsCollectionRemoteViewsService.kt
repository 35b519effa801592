/*
 * Gives the widget's list a factory built from the application context and the intent that bound
 * this service.
 */
package com.meldevia.alldone.widget

import android.content.Intent
import android.widget.RemoteViewsService

class ItemsCollectionRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        return ItemsCollectionRemoteViewsFactory(applicationContext, intent)
    }
}
