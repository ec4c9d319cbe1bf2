/*
 * Plain holder for the tags that FileInfoTask reads from audio metadata.
 */
package com.torbero.JustinBieber.SongMusic;

/** The tags embedded in an audio file; a missing tag is null. */
public class ContentInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
