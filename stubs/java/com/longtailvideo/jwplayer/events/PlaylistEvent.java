// Stand-in for the video player SDK's PlaylistEvent.
package com.longtailvideo.jwplayer.events;

public class PlaylistEvent {
}
