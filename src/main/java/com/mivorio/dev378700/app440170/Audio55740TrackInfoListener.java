package com.mivorio.dev378700.app440170;

final class Audio55740TrackInfoListener implements InfoListener {
    final Audio55739 activity;
    final AudioItem item;

    Audio55740TrackInfoListener(Audio55739 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year empty. Title and
        // URL always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.url;
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog, so it runs with the flag true.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
