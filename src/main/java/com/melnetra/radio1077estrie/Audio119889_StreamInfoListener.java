/*
 * Receives a stream-info answer for one Audio119889 item. Metadata goes straight to showTrackInfo,
 * and error codes -3 and -1 record the URI in lastBadHtml.
 */
package com.melnetra.radio1077estrie;

final class Audio119889_StreamInfoListener implements Downloader.DownloadListener
{
	final Audio119889 outer;
	final AudioItem item;

	Audio119889_StreamInfoListener(Audio119889 outer, AudioItem item)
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
	 * Only error types -3 and -1 keep the URI. Other types leave lastBadHtml as it was.
	 */
	@Override
	public final void onStatus(String uri, int code)
	{
        switch (code)
        {
        case -3:
        case -1:
            outer.lastBadHtml = uri;
            break;
        default:
            break;
        }
	}
}
