/*
 * Plays a looping ambient sound in a foreground service. startPlayer passes the sound name as an
 * extra, and onStartCommand maps that name to a raw resource, replaces any running player with a
 * new ExoPlayer, and posts the audio notification. stopPlayer stops the service, and onDestroy
 * then releases the player.
 */
package com.meldevia.alldone.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.meldevia.alldone.R

const val ARGS_SOUND_EXTRA = "sound_extra"

class ExoPlayerService : Service() {

    private var player: ExoPlayer? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sound = intent?.getStringExtra(ARGS_SOUND_EXTRA) ?: "none"

        // A missing, "none" or unknown name keeps this default, so it plays the birds track.
        var rawId = R.raw.focus_birds
        when (sound) {
            "birds" -> rawId = R.raw.focus_birds
            "fireplace" -> rawId = R.raw.focus_fireplace
            "rain" -> rawId = R.raw.focus_rain
            "ocean" -> rawId = R.raw.focus_ocean
            "brown noise" -> rawId = R.raw.focus_brown
        }

        // Releases the previous player first, so a second start switches the sound instead of
        // playing two at once.
        player?.release()
        player = ExoPlayer.Builder(applicationContext).build()
        val rawResourceDataSource = RawResourceDataSource.buildRawResourceUri(rawId)
        val mediaItem = MediaItem.fromUri(rawResourceDataSource)
        player?.apply {
            setMediaItem(mediaItem)
            // Loops the single item without end until the service stops.
            repeatMode = Player.REPEAT_MODE_ALL
            prepare()
            playWhenReady = true
            play()
        }

        // The channel is created before the notification is built, since on Android O and later a
        // notification needs an existing channel.
        NotificationHelper.createAudioNotificationChannel(applicationContext)

        // The three-argument startForeground with a service type exists only from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, NotificationHelper.getAudioNotification(applicationContext), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(1, NotificationHelper.getAudioNotification(applicationContext))
        }

        // START_STICKY makes the system recreate the service after it is killed, with a null
        // intent, so the sound name falls back to "none" and the birds track plays.
        return START_STICKY
    }

    override fun onDestroy() {
        player?.release()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {

        fun startPlayer(context: Context, sound: String) {
            val intent = Intent(context, ExoPlayerService::class.java)
            intent.putExtra(ARGS_SOUND_EXTRA, sound)
            // From Android O a service started this way must call startForeground soon after,
            // which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stopPlayer(context: Context) {
            val intent = Intent(context, ExoPlayerService::class.java)
            context.stopService(intent)
        }
    }

}
