/*
 * Download callback for one streamed item: onMetadata hands the metadata, with the item it was
 * created for, to the owner's showTrackInfo.
 */
package com.melnetra.radio1077estrie;

final class Audio119407_StreamInfoListener implements Downloader.DownloadListener {
    final Audio119407 owner;
    final AudioItem item;

    Audio119407_StreamInfoListener (Audio119407 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        // item is fixed at construction, so the reply is shown for the track that was asked about.
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onStatus(String uri, int code) {
        // Only codes -1 and -3 keep the URI in lastBadHtml; every other code, listed or not, is
        // ignored.
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 4:
            default:
                break;

            case -1:
            case -3:
                owner.lastBadHtml = uri;
                break;
        }
    }
}
