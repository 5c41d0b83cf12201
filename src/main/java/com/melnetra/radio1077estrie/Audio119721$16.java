package com.melnetra.radio1077estrie;

/**
 * Passes cache results for one item back to the activity.
 */
final class Audio119721$16
implements Downloader.DownloadListener
{
    final Audio119721   activity;
    final AudioItem     item;

    Audio119721$16(Audio119721 inActivity, AudioItem inItem)
    {
        activity = inActivity;
        item = inItem;
    }

    @Override
    public final void onStatus(String inMessage, int inErrorID)
    {
        // Only ids -3 and -1 store the message. Other ids are ignored.
        switch (inErrorID)
        {
        case -3:
        case -1:
            // Unable to get track information.
            String errorMsg = inMessage;
            activity.lastBadHtml = errorMsg;
            break;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata inResultCode)
    {
        activity.showTrackInfo(item, inResultCode);
    }
}
