/* Stand-in for Play Games' VideoCapabilities: a parameter type only. */
package com.google.android.gms.games.video;

public final class VideoCapabilities {
}
