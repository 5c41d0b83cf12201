package com.melnetra.radio1077estrie;

// Referenced classes of package com.melnetra.radio1077estrie:
//            Audio119723, AudioItem

final class Audio119723$17 implements TrackInfoListener
{

    Audio119723$17(Audio119723 audio119723, AudioItem audioitem)
    {
        this.this$0 = audio119723;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo t)
    {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.infoLoadTask = null;
		this.this$0.trackInfoTitle = this.item.title;
        // Without track info, the artist, year and album fields are cleared so no values from an
        // earlier track remain.
        if(t != null)
        {
			this.this$0.trackInfoArtist = t.artist;
			this.this$0.trackInfoYear = t.year;
			this.this$0.trackInfoAlbum = t.album;
        } else
        {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoYear = "";
			this.this$0.trackInfoAlbum = "";
        }
		// The comment is always cleared; only the item's own title and description are kept.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackItem = null;
		this.this$0.showDialog(2);
    }

    final Audio119723 this$0;
    final AudioItem item;
}
