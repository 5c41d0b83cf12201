package com.melnetra.radio1077estrie;

/**
 * Callback receiving the stream metadata of the current track.
 */
final class Audio119719$16 implements Downloader.DownloadListener
{
	final Audio119719 audio;
	final AudioItem item;
	
	Audio119719$16(Audio119719 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		// Hands the metadata together with the item this callback was created for to the display
		// code.
		audio.showTrackInfo(item, metadata);
	};
	
	@Override
	public final void onStatus(String chunk, int error)
	{
        // Only error codes -3 and -1 record the chunk in lastBadHtml; every other code is ignored.
        switch (error) {
        case -3: 
        case -1: 
    		audio.lastBadHtml = chunk;
        	break;
        default:
        	break;
        }
	}
}
