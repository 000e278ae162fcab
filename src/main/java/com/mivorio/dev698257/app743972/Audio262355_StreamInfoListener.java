package com.mivorio.dev698257.app743972;

/**
 * On success, shows track info for the item. Only ERROR_NOT_A_NUMBER and ERROR_NO_STATUS_LINE store
 * the stream URL in outer.lastBad7Html, and other codes are ignored.
 */
final class Audio262355_StreamInfoListener implements MetadataFetchTask.ResultListener {
    final Audio262355 outer;
    final AudioItem item;

    Audio262355_StreamInfoListener(Audio262355 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutInfo) {
        Audio262355.showTrackInfo(outer, item, shoutInfo);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            default:
                break;

            case MetadataFetchTask.ERROR_NOT_A_NUMBER:
            case MetadataFetchTask.ERROR_NO_STATUS_LINE:
                outer.lastBad7Html = url;
                break;
        }
    }
}
