// Stand-in for the video player SDK's PlaylistItem.
package com.longtailvideo.jwplayer.media.playlists;

public class PlaylistItem {
    private final String file, title, description, image;

    /**
     * description and image are kept but never shown; the stub view shows only the title.
     */
    private PlaylistItem(Builder b) {
        file = b.file;
        title = b.title;
        description = b.description;
        image = b.image;
    }

    public String getFile() { return file; }

    public String getTitle() { return title; }

    public static class Builder {
        private String file, title, description, image;

        public Builder file(String v) { file = v; return this; }
        public Builder title(String v) { title = v; return this; }
        public Builder description(String v) { description = v; return this; }
        public Builder image(String v) { image = v; return this; }
        public PlaylistItem build() { return new PlaylistItem(this); }
    }
}
