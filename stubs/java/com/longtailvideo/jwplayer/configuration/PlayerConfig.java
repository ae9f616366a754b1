// Stand-in for the video player SDK's PlayerConfig.
package com.longtailvideo.jwplayer.configuration;

import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.List;

public class PlayerConfig {
    private final List<PlaylistItem> playlist;
    private final boolean displayTitle, autostart;
    private final LogoConfig logoConfig;

    /**
     * The stub view reads only playlist and autostart; it always shows the title and never a logo.
     */
    private PlayerConfig(Builder b) {
        playlist = b.playlist;
        displayTitle = b.displayTitle;
        logoConfig = b.logoConfig;
        autostart = b.autostart;
    }

    public List<PlaylistItem> getPlaylist() { return playlist; }

    public boolean getAutostart() { return autostart; }

    public static class Builder {
        private List<PlaylistItem> playlist;
        private boolean displayTitle, autostart;
        private LogoConfig logoConfig;

        public Builder playlist(List<PlaylistItem> v) { playlist = v; return this; }
        public Builder displayTitle(boolean v) { displayTitle = v; return this; }
        public Builder logoConfig(LogoConfig v) { logoConfig = v; return this; }
        public Builder autostart(boolean v) { autostart = v; return this; }
        public PlayerConfig build() { return new PlayerConfig(this); }
    }
}
