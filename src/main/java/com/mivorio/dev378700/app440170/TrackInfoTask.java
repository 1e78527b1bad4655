package com.mivorio.dev378700.app440170;

/**
 * A running track-info lookup (TrackInfoLoader, MetadataLoader or AssetInfoLoader). The screens
 * keep it while the progress dialog shows so they can cancel it; a cancelled lookup calls back
 * no listener.
 */
interface TrackInfoTask {
    /** AsyncTask.cancel: true interrupts a lookup that is already running. */
    boolean cancel(boolean mayInterruptIfRunning);
}
