package com.melnetra.radio1077estrie;

/**
 * Callback receiving the stream metadata of the current track.
 */
final class Audio119719$16 implements MetadataReader.DataCallback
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
		Audio119719.showTrackInfo(audio, item, metadata);
	};
	
	@Override
	public final void onError(String chunk, int error)
	{
        // Only error codes -3 and -1 record the chunk in lastError; every other code is ignored.
        switch (error) {
        case -3: 
        case -1: 
    		audio.lastError = chunk;
        	break;
        default:
        	break;
        }
	}
}
