// Stand-in for the video player SDK's listener interfaces.
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.events.*;

public interface VideoPlayerEvents {
    interface OnFullscreenListener { void onFullscreen(FullscreenEvent event); }
    interface OnPlaylistListener { void onPlaylist(PlaylistEvent event); }
    interface OnPlaylistCompleteListener { void onPlaylistComplete(PlaylistCompleteEvent event); }
    interface OnSetupErrorListener { void onSetupError(SetupErrorEvent event); }
    interface OnErrorListener { void onError(ErrorEvent event); }
    interface OnPlayListener { void onPlay(PlayEvent event); }
    interface OnPauseListener { void onPause(PauseEvent event); }
    interface OnCompleteListener { void onComplete(CompleteEvent event); }
    interface OnDisplayClickListener { void onDisplayClick(DisplayClickEvent event); }
}
