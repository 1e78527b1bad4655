/*
 * Runnable that opens track-info dialog 2 for one item from its title and description alone, after
 * closing dialog 3 and clearing the activity's pending request fields.
 */
package com.mivorio.dev378700.app440170;

final class Audio55734ShowTrackInfoTask implements Runnable
{
    final Audio55739 activity;
    final AudioItem item;

    Audio55734ShowTrackInfoTask(final Audio55739 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This gives the same outcome as onTrackInfo with a null result: dialog 2 shows only the
        // title and description.
        this.activity.removeDialog(3);
        // Both are nulled before the dialog opens, so the activity keeps no reference to the
        // finished request or its item.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
