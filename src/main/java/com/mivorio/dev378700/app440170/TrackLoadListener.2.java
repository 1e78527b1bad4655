package com.mivorio.dev378700.app440170;

/**
 * Passes loaded track data to its owner. On error, it records the URI only for codes -3 and -1.
 */
final class TrackLoadListener implements TrackInfoLoader.LoadListener {

  final Audio55743 owner;
  final AudioItem item;

  TrackLoadListener(Audio55743 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackData trackData) {
    Audio55743.applyTrackData(owner, item, trackData);
  }

  @Override
  public final void onError(String uri, int error) {
      // Remember the URI for these error codes.
      if(error == -3
              || error == -1)
        owner.failedTrackUri = uri;
  }
}
