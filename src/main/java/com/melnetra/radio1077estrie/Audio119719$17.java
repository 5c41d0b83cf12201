package com.melnetra.radio1077estrie;

/**
 * Listener showing the fetched track info in the track info dialog.
 */
final class Audio119719$17 implements TrackInfoListener
{
  final Audio119719 audio;
  final AudioItem item;
  
  Audio119719$17(Audio119719 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
      audio.removeDialog(3);
      // Cleared first so no field from the previous track survives.
      audio.infoLoadTask = null;
      audio.trackInfoTitle = item.title;
      // With no track info, artist, album and year are blanked rather than left from an earlier
      // track.
      if (trackInfo != null)
      {
          audio.trackInfoArtist = trackInfo.artist;
          audio.trackInfoAlbum = trackInfo.album;
          audio.trackInfoYear = trackInfo.year;
      }
      else
      {
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
      }
      // Always blank here; this listener never fills it.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.pendingTrackItem = null;
      // Shown only after all fields and views are updated.
      audio.showDialog(2);
  }
}
