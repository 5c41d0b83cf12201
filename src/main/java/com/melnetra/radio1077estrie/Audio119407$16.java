package com.melnetra.radio1077estrie;

final class Audio119407$16 implements Downloader.DownloadListener {
    final Audio119407 owner;
    final AudioItem val$item;

    Audio119407$16 (Audio119407 other, AudioItem audioitem) {
        owner = other;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        owner.showTrackInfo(val$item, streammetadata);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -1 and -3 keep the text in lastBadHtml; every other code, listed or not, is
        // ignored.
        switch (i) {
            case 0:
            case 1:
            case 2:
            case 4:
            default:
                break;

            case -1:
            case -3:
                owner.lastBadHtml = s;
                break;
        }
    }
}
