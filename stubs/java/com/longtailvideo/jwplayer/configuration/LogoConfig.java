// Stand-in for the video player SDK's LogoConfig.
package com.longtailvideo.jwplayer.configuration;

public class LogoConfig {
    private final String file, link, position;
    private final boolean hide;
    private final int margin;

    /**
     * These values are stored but have no getter, and the stub player draws no logo, unlike the
     * SDK's.
     */
    private LogoConfig(Builder b) {
        file = b.file;
        hide = b.hide;
        link = b.link;
        position = b.position;
        margin = b.margin;
    }

    public static class Builder {
        private String file, link, position;
        private boolean hide;
        private int margin;

        public Builder file(String v) { file = v; return this; }
        public Builder hide(boolean v) { hide = v; return this; }
        public Builder link(String v) { link = v; return this; }
        public Builder position(String v) { position = v; return this; }
        public Builder margin(int v) { margin = v; return this; }
        public LogoConfig build() { return new LogoConfig(this); }
    }
}
