// Stand-in for com.google.firebase.ktx.Firebase (firebase-common-ktx), which no registry here serves: the object
// the ktx extensions (Firebase.auth, Firebase.analytics, Firebase.crashlytics, Firebase.dynamicLinks) hang on.
package com.google.firebase.ktx

object Firebase
