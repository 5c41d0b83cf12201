package com.melnetra.radio1077estrie;

// Referenced classes of package com.melnetra.radio1077estrie:
//            Audio119723, AudioItem

final class Audio119723$18 implements Runnable
{

    Audio119723$18(Audio119723 audio119723, AudioItem audioitem)
    {
        this.this$0 = audio119723;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
    	// Same steps as the track-info callback when no info is available: every track field is
    	// blanked and only the item title and description are shown.
    	this.this$0.removeDialog(3);
		this.this$0.infoLoadTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
    }

    final Audio119723 this$0;
    final AudioItem item;
}
