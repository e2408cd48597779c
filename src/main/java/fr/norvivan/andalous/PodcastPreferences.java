package fr.norvivan.andalous;

import android.content.Context;

/** The screens' player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player the screens use: always the streaming player. */
    public static PlayerType getPlayerType(Context c) {
        return PlayerType.STREAM;
    }
}
