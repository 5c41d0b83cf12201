/*
 * Download callback for one streamed item: onMetadata hands the metadata, with the item fixed at
 * construction, to the owner's showTrackInfo.
 */
package com.melnetra.radio1077estrie;

final class Audio119442_StreamInfoListener implements Downloader.DownloadListener {
    final Audio119442 owner;
    final AudioItem item;

    Audio119442_StreamInfoListener (Audio119442 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onStatus(String uri, int code) {
        // Codes 0, 1, 2 and 4 fall through to the default break with the same effect as any
        // unlisted code.
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 4:
            default:
                break;

            case -1:
            case -3:
                // Only codes -1 and -3 keep the URI in lastBadHtml; every other code, listed or
                // not, is ignored.
                owner.lastBadHtml = uri;
                break;
        }
    }
}
