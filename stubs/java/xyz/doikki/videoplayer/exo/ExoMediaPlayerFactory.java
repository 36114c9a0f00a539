package xyz.doikki.videoplayer.exo;

import android.content.Context;

import xyz.doikki.videoplayer.player.AndroidMediaPlayer;
import xyz.doikki.videoplayer.player.PlayerFactory;

// Stands in for dkplayer's ExoPlayer factory (ExoPlayer is not served): hands out AndroidMediaPlayer.
public class ExoMediaPlayerFactory extends PlayerFactory<AndroidMediaPlayer> {

    public static ExoMediaPlayerFactory create() {
        return new ExoMediaPlayerFactory();
    }

    @Override
    public AndroidMediaPlayer createPlayer(Context context) {
        return new AndroidMediaPlayer(context);
    }
}
