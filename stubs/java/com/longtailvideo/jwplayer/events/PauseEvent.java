// Stand-in for the video player SDK's PauseEvent.
package com.longtailvideo.jwplayer.events;

public class PauseEvent {
}
