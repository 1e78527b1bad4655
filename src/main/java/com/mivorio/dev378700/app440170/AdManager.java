package com.mivorio.dev378700.app440170;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network: it shows no ad and sends nothing. The screens hand it the layout an
 * ad would go into, and it collapses that layout so the screen gives it no room.
 */
final class AdManager {

    private AdManager() {
    }

    static void load(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Ad loading resumes when a screen returns; with no ads there is nothing to resume.
     */
    static void resume() {
    }
}
