// Stand-in for the video player SDK's PlaylistCompleteEvent.
package com.longtailvideo.jwplayer.events;

public class PlaylistCompleteEvent {
}
