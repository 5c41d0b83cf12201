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
		Audio119723.access$5100(this.this$0);
		Audio119723.access$5300(this.this$0);
		this.this$0.infoItemTitle = this.item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoTitle = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoComment = "";
		this.this$0.infoItemDescription = this.item.description;
		Audio119723.access$4900(this.this$0);
		this.this$0.trackInfoShown = true;
		this.this$0.showDialog(2);
    }

    final Audio119723 this$0;
    final AudioItem item;
}
