package com.mivorio.dev378700.app440170;

import android.content.Context;

/**
 * The screens' playback preferences.
 */
public class PodcastPreferences {

    /** The player type the screens use. The audio service is the only player, so it is STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
