// Stand-in for the video player SDK's PlayEvent.
package com.longtailvideo.jwplayer.events;

public class PlayEvent {
}
