/*
 * Removes dialog 3 and shows dialog 2 for an item that has no tag data, using only the item's
 * title and description. It blanks the artist, album, year and Shoutcast fields so nothing from an
 * earlier item shows, and it clears the pending task and item first.
 */
package com.mivorio.dev698257.app743972;

final class Audio262355_ShowTrackInfoWithoutTags implements Runnable {
    final Audio262355 outer;
    final AudioItem item;

    Audio262355_ShowTrackInfoWithoutTags(Audio262355 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio262355.clearTrackInfoTask(outer);
        Audio262355.clearPendingItem(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio262355.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
