package com.melnetra.radio1077estrie;

/**
 * Passes track metadata for the captured item to access$3100. Of status changes, only codes -3 and
 * -1 are kept, as streamStatusMessage.
 */
final class Audio119729$16 implements Downloader.DownloadListener
{
    final Audio119729	this$0;
    final AudioItem		val$a;
    
    Audio119729$16(Audio119729 activity, AudioItem item)
    {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        this$0.showTrackInfo(val$a, streammetadata);
    }

    @Override
    public final void onStatus(String msg, int code)
    {
        switch (code)
        {
            default:
                break;

			case -3:
            case -1:
		        this$0.lastBadHtml = msg;
			    break;
        }
    }
}
