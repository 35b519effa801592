package com.meldevia.alldone.integrations.basecamp

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

object BasecampIntegration {
    val basecampTasksEndpoint = "https://basecamp.com/api/v1/projects/{project_id}/todolists/{list_id}/todos.json"
    val basecampApiId = "your_basecamp_api_id"
    val basecampApiKey = "your_basecamp_api_key"
    val client = OkHttpClient()

@Throws(IOException::class, JSONException::class)
fun migrateTasksFromBasecamp() {
    val request = Request.Builder()
        .url(basecampTasksEndpoint)
        .header("User-Agent", "Basecamp")
        .build()

    // The call executes synchronously, blocking the calling thread, and use closes the response
    // when the block ends.
    val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
    response.use {

    if (response.isSuccessful) {
        val responseData = response.body?.string()
        if (responseData != null) {
            val json = JSONObject(responseData)
            val todos = json.getJSONArray("todos")

            for (i in 0 until todos.length()) {
                val todo = todos.getJSONObject(i)
                // getString throws JSONException if a to-do lacks content or due_at, which stops
                // the loop before the remaining items.
                val taskName = todo.getString("content")
                val taskDueDate = todo.getString("due_at")

                addTaskToDatabase(taskName, taskDueDate)
            }
        }
    }
    }
}

    fun addTaskToDatabase(taskName: String, taskDueDate: String) {

    }
}
