package com.mivorio.dev698257.app743972;

/**
 * On success, shows track info for the item. Only error codes -3 and -1 store the message in
 * outer.lastBad7Html, and other codes are ignored.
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
    public final void onError(String s, int i) {
        switch (i) {
            default:
                break;

            case -3:
            case -1:
                outer.lastBad7Html = s;
                break;
        }
    }
}
