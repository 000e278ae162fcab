/*
 * Handles a metadata lookup for an item by filling the outer object's track-info fields and then
 * swapping dialog 3 for dialog 2. Null metadata gives an empty artist, album and year, while the
 * Shoutcast field is always blanked. The pending item is cleared just before the dialog is shown.
 */
package com.mivorio.dev698257.app743972;

final class Audio262355_TrackTagsCallback implements MetadataCallback {
    final Audio262355 outer;
    final AudioItem item;

    Audio262355_TrackTagsCallback(Audio262355 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        outer.removeDialog(3);
        Audio262355.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio262355.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio262355.clearPendingItem(outer);
        outer.showDialog(2);
    }
}
