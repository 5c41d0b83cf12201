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
		Audio119723.access$5100(this.this$0);
		this.this$0.infoItemTitle = this.item.title;
        // Without track info, the artist, title and album fields are cleared so no values from an
        // earlier track remain.
        if(t != null)
        {
			this.this$0.infoArtist = t.artist;
			this.this$0.infoTitle = t.title;
			this.this$0.infoAlbum = t.album;
        } else
        {
			this.this$0.infoArtist = "";
			this.this$0.infoTitle = "";
			this.this$0.infoAlbum = "";
        }
		// The comment is always cleared; only the item's own title and description are kept.
		this.this$0.infoComment = "";
		this.this$0.infoItemDescription = this.item.description;
		Audio119723.access$4900(this.this$0);
		this.this$0.trackInfoShown = true;
		Audio119723.access$5300(this.this$0);
		this.this$0.showDialog(2);
    }

    final Audio119723 this$0;
    final AudioItem item;
}
