/*
 * Plays one audio file from a path inside an inflated card with elapsed and total time labels, a
 * seek bar, and play and delete buttons. prepareMediaPlayer has to run first: it loads the source
 * and shows the total length. The play button toggles between start and pause; starting also
 * begins a coroutine tick that moves the seek bar and updates the elapsed time, and lifting a
 * finger off the seek bar seeks the player. When playback completes the controls reset, while
 * delete stops the player, hides the view and notifies deletedAudio.
 */
package com.meldevia.alldone.ui.task.views

import android.content.Context
import android.content.res.ColorStateList
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.util.ColorsHelper

import java.io.File
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import timber.log.Timber

class AudioPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {
    private lateinit var timeText: AppCompatTextView
    private lateinit var timeTotalText: AppCompatTextView
    private lateinit var seekBar: AppCompatSeekBar
    private lateinit var playButton: AppCompatImageView
    private lateinit var deleteButton: AppCompatImageView
    private lateinit var audioBackground: CardView
    /**
     * Created on first access, which is inside initialize when the listeners are attached, so each
     * view owns exactly one player for its whole lifetime.
     */
    private val mediaPlayer: MediaPlayer by lazy { MediaPlayer() }
    /**
     * Called after delete hides the view, even when no path was ever prepared.
     */
    var deletedAudio: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_audio_player, this).also {
            initialize(it)
        }
    }

    /**
     * A null colour falls back to R.color.bottomBar for the card and both progress tints; only a
     * given colour also tints the thumb.
     */
    fun setColor(colorBg: BgColor?) {
        colorBg?.also {
            audioBackground.setCardBackgroundColor(ColorsHelper.getBottomBarColors(context, it.resId))
            val strokeColors = ColorsHelper.getStrokeColors(context, it.resId)
            seekBar.progressTintList = ColorStateList.valueOf(strokeColors)
            seekBar.secondaryProgressTintList = ColorStateList.valueOf(strokeColors)
            seekBar.thumbTintList = ColorStateList.valueOf(strokeColors)
        } ?: run {
            audioBackground.setCardBackgroundColor(ContextCompat.getColor(context, R.color.bottomBar))
            seekBar.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.bottomBar))
            seekBar.secondaryProgressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.bottomBar))
        }
    }

    private fun initialize(root: View) {
        orientation = LinearLayout.VERTICAL
        timeText = root.findViewById(R.id.player_time_text)
        timeTotalText = root.findViewById(R.id.player_time_total_text)
        seekBar = root.findViewById(R.id.player_seek_bar)
        playButton = root.findViewById(R.id.player_play)
        deleteButton = root.findViewById(R.id.player_delete)
        audioBackground = root.findViewById(R.id.audio_card)

        // Returning false lets the seek bar still handle the touch itself, so its progress follows
        // the finger before the seek on release.
        seekBar.setOnTouchListener { _, event ->
            if(event.action == MotionEvent.ACTION_UP) {
                // Progress is a 0–100 percentage, e.g. duration 12345 ms and progress 50 give
                // 12345 / 100 = 123 (integer division), then 123 * 50 = 6150 ms.
                val playPositionInMillisecond = (mediaPlayer.duration / 100) * seekBar.progress
                mediaPlayer.seekTo(playPositionInMillisecond)
                timeText.text = milliSecondsToTimer(mediaPlayer.currentPosition.toLong())
            }
            false
        }

        // The buffering percent uses the same 0–100 scale as the progress.
        mediaPlayer.setOnBufferingUpdateListener { _, percent ->
            seekBar.secondaryProgress = percent
        }

        // Pausing and rewinding to 0 leaves the player ready for togglePlay to start it again from
        // the beginning.
        mediaPlayer.setOnCompletionListener {
            seekBar.progress = 0
            playButton.setImageResource(R.drawable.ic_play)
            timeText.text = "0:00"
            timeTotalText.text = milliSecondsToTimer(mediaPlayer.duration.toLong())
            mediaPlayer.pause()
            mediaPlayer.seekTo(0)
        }

        playButton.clickDebounce {
            togglePlay()
        }

        deleteButton.clickDebounce {
            deleteAudio()
        }
    }

    private fun togglePlay() {
        if (mediaPlayer.isPlaying) {
            // Cancelling the tick scope first stops the seek bar loop from rescheduling while
            // paused.
            scope?.cancel()
            mediaPlayer.pause()
            playButton.setImageResource(R.drawable.ic_play)
        } else {
            mediaPlayer.start()
            playButton.setImageResource(R.drawable.ic_pause)
            // Called after start() because updateSeekbar does nothing unless the player reports it
            // is playing.
            updateSeekbar()
        }
    }

    private fun deleteAudio() {
        // The player is stopped and reset only when a path was prepared; the view is hidden and
        // the callback fired either way.
        currentPath?.let {
            seekBar.progress = 0
            playButton.setImageResource(R.drawable.ic_play)
            timeText.text = "0:00"
            timeTotalText.text = "0:00"

            mediaPlayer.stop()
            // Resetting returns the player to its idle state, where prepareMediaPlayer can set a
            // new data source.
            mediaPlayer.reset()
        }

        visibility = View.GONE
        deletedAudio?.invoke()
    }

    private var currentPath: String? = null
    fun prepareMediaPlayer(path: String) {
        currentPath = path

        // Prepares synchronously; any failure is only logged and leaves the total time label as it
        // was.
        try {
            mediaPlayer.setDataSource(path)
            mediaPlayer.prepare()
            timeTotalText.text = milliSecondsToTimer(mediaPlayer.duration.toLong())
        } catch (e: Exception) {
            Timber.e("prepareMediaPlayer ${e.message}")
        }
    }

    /**
     * Holds the latest tick scope, the one togglePlay cancels on pause.
     */
    private var scope: CoroutineScope? = null

    // Refreshes the progress once per second while playback is running
    internal fun updateSeekbar() {
        if (mediaPlayer.isPlaying) {
            // E.g. position 30000 ms of 120000 ms gives 0.25 * 100 = 25.
            seekBar.progress = ((mediaPlayer.currentPosition.toFloat() / mediaPlayer.duration) * 100).toInt()
            // Each tick makes a fresh scope and stores it, then reschedules itself after 1000 ms;
            // the chain ends once the player stops playing or that scope is cancelled.
            CoroutineScope(Dispatchers.Main).also { scope = it }.launch {
                delay(1000)
                // After the delay, the next tick runs first and then the elapsed label is updated
                // from the current position.
                launch(Dispatchers.Main) {
                    updateSeekbar()
                    timeText.text = milliSecondsToTimer(mediaPlayer.currentPosition.toLong())
                }
            }
        }
    }

    /**
     * Formats as [h:]m:ss with only seconds zero-padded, e.g. 3725000 ms gives hours 1, minutes 2,
     * seconds 5 and so "1:2:05"; 75000 ms gives "1:15".
     */
    internal fun milliSecondsToTimer(milliseconds: Long): String {
        var finalTimerString: String
        var secondsString: String

        // Convert total duration into time
        val hours = (milliseconds / (1000 * 60 * 60)).toInt()
        val minutes = (milliseconds % (1000 * 60 * 60)).toInt() / (1000 * 60)
        val seconds: Int = (milliseconds % (1000 * 60 * 60) % (1000 * 60)/ 1000).toInt()
        // Add hours if there
        if (hours > 0) {
            finalTimerString = "$hours:"
        } else {
            finalTimerString = ""
        }

        // Prepending 0 to seconds if it is one digit
        secondsString = if (seconds < 10) {
            "0$seconds"
        } else {
            "" + seconds
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString

        // return timer string
        return finalTimerString
    }

    fun setVolume(leftVolume: Float, rightVolume: Float) {
        // Left and right channel volumes are passed straight to the player.
        mediaPlayer.setVolume(leftVolume, rightVolume)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The lazy player can't be made again, so a view attached again must still find it
        // usable: it is paused here, not released.
        if (mediaPlayer.isPlaying) togglePlay()
    }

    private fun playAudioClicked(id: String, textToSpeechEngine: TextToSpeech) {
        val file = File(context.filesDir, "$id.wav")

        val params = HashMap<String, String>()
        params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = id

        textToSpeechEngine.synthesizeToFile("", null, file, id)
        textToSpeechEngine.speak("", TextToSpeech.QUEUE_ADD, params);
    }

    private fun addAudioPlayer(textToSpeechEngine: TextToSpeech) {
        textToSpeechEngine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(p0: String?) {

            }

            override fun onDone(p0: String?) {

            }

            override fun onError(p0: String?) {

            }
        })
    }
}
