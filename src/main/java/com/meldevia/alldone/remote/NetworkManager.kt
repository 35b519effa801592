/*
 * Builds and caches a Retrofit client for AllDoneApi whose OkHttp layer adds a JSON content type
 * and, when a token is known, a bearer Authorization header to every request. Assigning token
 * rebuilds the cached client at once. Until then, getAllDoneApi builds a fresh client on each
 * call, using the Firebase user's ID token only if it is already available. build creates its
 * client through okHttpClient(token), so each client it makes carries one interceptor that also
 * watches for 401 replies. An IllegalStateException while building yields a null API.
 */
package com.meldevia.alldone.remote

import android.content.Context

import com.google.firebase.auth.FirebaseAuth

import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

const val BASE_URL_DEV = "https://staging.service.example/v1/"
const val BASE_URL_PROD = "https://api.service.example/v1/"

object NetworkManager {
    /**
     * The cached client, written only by the token setter; it stays null until token is first
     * assigned.
     */
    private var api: AllDoneApi? = null
    /**
     * JvmName keeps this getter from compiling to getAllDoneApi, which would clash with the
     * function of that name below.
     */
    val allDoneApi: AllDoneApi? @JvmName("allDoneApi") get() = getAllDoneApi()

    /**
     * Assigning rebuilds api from the new value before storing it. An empty string builds a client
     * that sends no Authorization header.
     */
    var token: String = ""
        set(value) {
            api = build(value)
            field = value
        }

    /**
     * The property setter already compiles to setToken(String), so this function needs another JVM
     * name to avoid a signature clash; it only routes through that setter.
     */
    @JvmName("updateToken") fun setToken(value: String) { token = value }

    //AllDone Api
    fun getAllDoneApi(): AllDoneApi? = try {
        // A client built here is returned but not stored in api, so each call builds a new
        // one until token is assigned.
        api ?: when {
            // A stored token wins. Otherwise getIdToken(false) returns a Task whose isSuccessful
            // stays false until it completes, so the Firebase token is used only when already
            // available; with no signed-in user or an unfinished task, an empty token is used
            // instead.
            token.isNotEmpty() -> build(token)
            else -> build(
                FirebaseAuth.getInstance().currentUser?.getIdToken(false)
                    ?.takeIf { it.isSuccessful }?.result?.token ?: ""
            )
        }
    } catch (e: IllegalStateException) {
        // FirebaseAuth.getInstance throws IllegalStateException when Firebase is not initialised;
        // that ends here as a log line and a null API.
        Timber.e("api ${e.message}")
        null
    }

    /**
     * Points at BASE_URL_PROD unless the system property alldone.backend.url names another server.
     */
    fun build(token: String): AllDoneApi =
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient(token))
            .baseUrl(System.getProperty("alldone.backend.url", BASE_URL_PROD)).build().create(AllDoneApi::class.java)

    private fun okHttpClient(token: String): OkHttpClient {
        val okHttpClientBuilder = OkHttpClient.Builder()
            .apply {
                // cacheDuration 0 means the interceptor adds no Cache-Control header to requests
                // from this client.
                interceptors().add(interceptor(0, token))
            }
            .apply {
                // All four limits are 120 seconds; callTimeout bounds the whole call, including
                // redirects and retries, so slow reads cannot stretch a call past that.
                readTimeout(120, TimeUnit.SECONDS)
                writeTimeout(120, TimeUnit.SECONDS)
                callTimeout(120, TimeUnit.SECONDS)
                connectTimeout(120, TimeUnit.SECONDS)
            }.apply {
                // Allows plain HTTP as well as TLS, with every TLS version and cipher suite the
                // platform enables rather than the narrower MODERN_TLS lists.
                connectionSpecs(listOf(
                    ConnectionSpec.CLEARTEXT,
                    ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .allEnabledTlsVersions()
                        .allEnabledCipherSuites()
                        .build()
                ))
            }

        return okHttpClientBuilder.build()
    }

    private fun okHttpClient(
        context: Context,
        cacheDuration: Long,
        token: String
    ): OkHttpClient {
        val oktHttpClientBuilder = OkHttpClient.Builder()
            .apply {
                // 10 * 1024 * 1024 = 10,485,760 bytes, which fits in an Int before toLong matches
                // the Cache size parameter.
                val cacheSize = (10 * 1024 * 1024).toLong()
                val cache = Cache(context.cacheDir, cacheSize)
                cache(cache)
                readTimeout(120, TimeUnit.SECONDS)
                connectTimeout(120, TimeUnit.SECONDS)
            }.apply {
                // Unlike the other overload, this passes cacheDuration through, so a positive
                // value adds a Cache-Control header.
                interceptors().add(interceptor(cacheDuration, token))
            }
        return oktHttpClientBuilder.build()
    }

    private fun interceptor(
        cacheDuration: Long,
        token: String
    ): Interceptor {
        return Interceptor { chain ->
            val request = chain.request().run {
                newBuilder().apply {
                    addHeader("content-type", "application/json")
                    if (token.isNotEmpty()) {
                        addHeader("Authorization", "Bearer $token")
                    }
                    // For example, cacheDuration 3600 gives "public, max-age=3600"; zero or a
                    // negative value adds nothing.
                    if (cacheDuration > 0) {
                        addHeader("Cache-Control", "public, max-age=$cacheDuration")
                    }
                }
                    .build()
            }
            // The response is returned unchanged whatever its code; a 401 only calls the hook with
            // the request's URL path.
            chain.proceed(request).apply {
                if (code == 401) {
                    handleUnauthorisedResponse(request.url.toUrl().path)
                }
            }
        }
    }

    private fun httpLoggingInterceptor(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor().apply {
            // BODY logs request and response lines, headers and bodies.
            level = HttpLoggingInterceptor.Level.BODY
        }
    }

    // Unauthorised responses are currently not acted upon
    private fun handleUnauthorisedResponse(path: String) {}
}
