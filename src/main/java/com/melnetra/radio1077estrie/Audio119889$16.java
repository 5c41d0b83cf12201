package com.melnetra.radio1077estrie;

final class Audio119889$16 implements Downloader.DownloadListener
{
	final Audio119889 outer;
	final AudioItem item;

	Audio119889$16(Audio119889 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata data)
	{
		outer.showTrackInfo(item, data);
	}

	/**
	 * Only error types -3 and -1 keep the returned HTML. Other types leave lastBadHtml as it was.
	 */
	@Override
	public final void onStatus(String html, int errorType)
	{
        switch (errorType)
        {
        case -3:
        case -1:
            outer.lastBadHtml = html;
            break;
        default:
            break;
        }
	}
}
