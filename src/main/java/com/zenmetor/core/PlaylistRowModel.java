/*
 * Holds one played song's album cover, title, artist, play time and link, all as strings. They are
 * fixed when the row is built and have no setters.
 */
package com.zenmetor.core;

/**
 * One played song of the playlist.
 */
public class PlaylistRowModel {

    private final String albumCover;
    private final String songTitle;
    private final String artistName;
    private final String playedTime;
    private final String amazonUrl;

    /**
     * Each argument is stored as given, null included; nothing is checked, parsed or trimmed.
     */
    public PlaylistRowModel(String albumCover, String songTitle, String artistName, String playedTime, String amazonUrl) {
        this.albumCover = albumCover;
        this.songTitle = songTitle;
        this.artistName = artistName;
        this.playedTime = playedTime;
        this.amazonUrl = amazonUrl;
    }

    public String getAlbumCover() { return albumCover; }

    public String getSongTitle() { return songTitle; }

    public String getArtistName() { return artistName; }

    public String getPlayedTime() { return playedTime; }

    public String getAmazonUrl() { return amazonUrl; }
}
