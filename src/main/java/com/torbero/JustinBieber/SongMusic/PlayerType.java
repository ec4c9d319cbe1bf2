/*
 * Lists the two playback modes, STREAM and DOWNLOAD.
 */
package com.torbero.JustinBieber.SongMusic;

/** How tracks are played: streamed by the player, or downloaded first. */
enum PlayerType {
    STREAM, DOWNLOAD
}
