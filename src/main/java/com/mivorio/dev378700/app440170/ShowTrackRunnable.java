package com.mivorio.dev378700.app440170;

final class ShowTrackRunnable implements Runnable {

  final Audio55743 owner;
  final AudioItem item;

  ShowTrackRunnable(Audio55743 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio55743.resetTrackState(owner);
    Audio55743.hideTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoGenre = "";
    owner.trackInfoComment = "";
    owner.trackInfoDescription = item.description;
    Audio55743.refreshTrackView(owner);
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }
}
