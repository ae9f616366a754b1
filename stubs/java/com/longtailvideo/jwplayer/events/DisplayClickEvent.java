// Stand-in for the video player SDK's DisplayClickEvent.
package com.longtailvideo.jwplayer.events;

public class DisplayClickEvent {
}
