/*
 * Full-screen player that loads the video URI given in the arguments and starts it with standard
 * media controls.
 */
package com.gartetra.vocalfeel.ui

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.gartetra.vocalfeel.R

/**
 * Plays the exercise video named by [VideoPlayerActivityArgs] full screen.
 */
class VideoPlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        // Missing extras are replaced by an empty Bundle before fromBundle reads them.
        val args = VideoPlayerActivityArgs.fromBundle(intent.extras ?: Bundle())
        val videoView = findViewById<VideoView>(R.id.video_view)
        val mediaController = MediaController(this)
        // The controls are positioned against the video view.
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setVideoURI(Uri.parse(args.videoUri))
        // Playback is requested right after the URI is set; it begins once the video is prepared.
        videoView.start()
    }
}
