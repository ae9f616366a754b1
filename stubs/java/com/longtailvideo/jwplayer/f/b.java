// Stand-in for the video player SDK's internal class b named by f/Entry.
package com.longtailvideo.jwplayer.f;

public class b {
}
