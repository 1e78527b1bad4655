/*
 * Runnable that removes dialog 3 from the owning Audio55739 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev378700.app440170;

import android.widget.Toast;

final class Audio55744ErrorRunnable
    implements Runnable
{

    final Audio55739 owner;

    Audio55744ErrorRunnable(Audio55739 audio55744)
    {
        owner = audio55744;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
