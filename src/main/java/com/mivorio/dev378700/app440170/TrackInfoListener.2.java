package com.mivorio.dev378700.app440170;

final class TrackInfoListener implements InfoListener {

  final Audio55743 owner;
  final AudioItem item;

  TrackInfoListener(Audio55743 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  /**
   * Missing info leaves artist, album and genre as empty strings, not null. trackInfoReady is set
   * after the view refresh and before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    owner.removeDialog(3);
    Audio55743.resetTrackState(owner);
    owner.trackInfoTitle = item.title;
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoGenre = info.genre;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoGenre = "";
    }
    owner.trackInfoComment = "";
    owner.trackInfoDescription = item.description;
    Audio55743.refreshTrackView(owner);
    owner.trackInfoReady = true;
    Audio55743.hideTrackInfo(owner);
    owner.showDialog(2);
  }
}
