/*
 * Builds a Gson-backed Retrofit client for the Asana API when the object is first used. It also
 * offers a migration that fetches the task list through the generated AsanaApiService and passes
 * it to saveTasksInDatabase.
 */
package com.meldevia.alldone.integrations.asana

import java.util.Date
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

object AsanaIntegration {

    private val asanaApiEndpoint = "https://app.asana.com/api/1.0/"
    private val asanaApiClient = OkHttpClient.Builder().build()
        private val retrofit = Retrofit.Builder()
            .baseUrl(asanaApiEndpoint)
            .client(asanaApiClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    private val asanaApiService: AsanaApiService = retrofit.create(AsanaApiService::class.java)

    fun migrateTasksFromAsana() {


        val tasks = asanaApiService.getTasks()
        saveTasksInDatabase(tasks)
    }

    interface AsanaApiService {
        @GET("tasks")
        fun getTasks(): List<AsanaTask>
    }

    /**
     * Gson fills these fields from JSON keys with the same names.
     */
    data class AsanaTask(
        val id: Long,
        val name: String,
        val description: String,
        val dueDate: Date,
        val completed: Boolean
    )


    fun saveTasksInDatabase(tasks: List<AsanaTask>) {


    }
}
