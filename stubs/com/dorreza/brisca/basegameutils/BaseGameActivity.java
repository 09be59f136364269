/* Stand-in for the Play Games BaseGameActivity helper (play-services-games is not available here):
 * nobody signs in; one in-memory games client per process records what the game reports. */
package com.dorreza.brisca.basegameutils;

import androidx.appcompat.app.AppCompatActivity;

import f2.g_2;

public abstract class BaseGameActivity extends AppCompatActivity {
    private static final g_2 GAMES_CLIENT = new g_2();

    public g_2 getGamesClient() {
        return GAMES_CLIENT;
    }
}
