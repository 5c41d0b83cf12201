package com.melnetra.radio1077estrie;

final class Audio119442$16 implements Downloader.DownloadListener {
    final Audio119442 owner;
    final AudioItem val$item;

    Audio119442$16 (Audio119442 other, AudioItem audioitem) {
        owner = other;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        owner.showTrackInfo(val$item, streammetadata);
    }

    @Override
    public final void onStatus(String s, int i) {
        switch (i) {
            case 0:
            case 1:
            case 2:
            case 4:
            default:
                break;

            case -1:
            case -3:
                // Only codes -1 and -3 keep the text in lastBadHtml; every other code, listed or
                // not, is ignored.
                owner.lastBadHtml = s;
                break;
        }
    }
}
