/*
 * Joins a player and the view's texture in whichever order they appear: the texture callback hands
 * its surface to an existing player, and setDataSource hands an existing surface to a new player.
 * Callbacks compare their player with mMediaPlayer, so a released or replaced player cannot mark
 * the current one prepared or report its end. prepared gates play and pause and is reset by stop.
 */
package com.mellator.smartvueapiclient.view.customviews;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import net.protyposis.android.mediaplayer.MediaPlayer;

import java.io.IOException;

/**
 * Plays one clip at a time. Each setDataSource starts a new player, prepared asynchronously;
 * mMediaPlayer is that player, and the listener hears when it is prepared and when it reaches
 * the end. play, pause and stop are safe with no player or one not yet prepared. The player draws
 * on a surface over the view's texture, from when that texture is available.
 */
public class TextureVideoView extends TextureView {

    public interface MediaPlayerListener {
        void onVideoPrepared();

        void onVideoEnd();
    }

    public MediaPlayer mMediaPlayer;
    private MediaPlayerListener listener;
    private boolean prepared = false;
    private Surface surface;

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // The surface is kept so that a player created later can be attached to it in
                // setDataSource.
                surface = new Surface(texture);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (mMediaPlayer != null) {
                    // The player is detached before the surface is released so it does not draw
                    // onto a released surface.
                    mMediaPlayer.setSurface(null);
                }
                surface.release();
                surface = null;
                // Returning true lets TextureView release the texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
    }

    public void setListener(MediaPlayerListener listener) {
        this.listener = listener;
    }

    public void setDataSource(Context context, Uri uri) {
        // Releases any previous player and clears prepared before the new player takes over.
        stop();
        final MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        if (surface != null) {
            player.setSurface(surface);
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Ignores a prepare that finishes for a player that has already been replaced.
                if (mp != mMediaPlayer) {
                    return;
                }
                prepared = true;
                if (listener != null) {
                    listener.onVideoPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mMediaPlayer && listener != null) {
                    listener.onVideoEnd();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Errors are only logged; prepared stays false if preparing failed, so play and
                // pause do nothing.
                Log.d("TextureVideoView", "Playback error " + what);
                return true;
            }
        });
        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (IOException e) {
            // On an open failure the player stays as mMediaPlayer but never becomes prepared.
            Log.d("TextureVideoView", "Cannot open " + uri);
        }
    }

    public void play() {
        // Calls made before the prepared callback are dropped, not queued, so playback can only
        // start after onVideoPrepared.
        if (mMediaPlayer != null && prepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mMediaPlayer != null && prepared) {
            mMediaPlayer.pause();
        }
    }

    /** Releases the player; a new clip needs setDataSource again. */
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Cleared even when there was no player, so play and pause stay off until the next
        // prepare.
        prepared = false;
    }
}
