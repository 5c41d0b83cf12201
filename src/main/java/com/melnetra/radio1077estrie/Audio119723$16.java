package com.melnetra.radio1077estrie;

// Referenced classes of package com.melnetra.radio1077estrie:
//            Audio119723, AudioItem

final class Audio119723$16 implements Downloader.DownloadListener
{

    Audio119723$16(Audio119723 audio119723, AudioItem audioitem)
    {
        this.this$0 = audio119723;
        this.item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata expandresult)
    {
        // Forwards the expansion result together with the item this callback was created for.
        this.this$0.showTrackInfo(this.item, expandresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only message codes -3 and -1 are kept in lastBadHtml; every other code is ignored.
        switch (i)
        {
        case -3: 
        case -1:
			this.this$0.lastBadHtml = s;
            return;
        }
    }

    final Audio119723 this$0;
    final AudioItem item;
}
