// Stand-in for the video player SDK's CompleteEvent.
package com.longtailvideo.jwplayer.events;

public class CompleteEvent {
}
