/*
 * Holds four process-wide buffered coroutine channels, each with a suspend function that sends one
 * value into it. A send suspends only once the buffer is full, and each value goes to just one
 * receiver.
 */
package com.meldevia.alldone.service

import com.meldevia.alldone.model.Task
import kotlinx.coroutines.channels.Channel

object BusManager {

    val updateTasksChannel = Channel<List<Task>>(Channel.BUFFERED)
    val bottomBarChannel = Channel<Boolean>(Channel.BUFFERED)
    val bottomBarSelectChannel = Channel<Int>(Channel.BUFFERED)
    val timePassedSelectChannel = Channel<Int>(Channel.BUFFERED)

    suspend fun updateTasks(listOfTasks: List<Task>) {
        updateTasksChannel.send(listOfTasks)
    }

    suspend fun updateBottomBar(isOpened: Boolean) {
        bottomBarChannel.send(isOpened)
    }

    suspend fun updateBottomBarSelection(id: Int) {
        bottomBarSelectChannel.send(id)
    }

    suspend fun updateTimePassed(time: Int) {
        timePassedSelectChannel.send(time)
    }
}
