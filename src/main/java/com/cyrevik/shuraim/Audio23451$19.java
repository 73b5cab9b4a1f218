package com.cyrevik.shuraim;

import android.widget.Toast;

final class Audio23451$19
    implements Runnable
{

    Audio23451$19(Audio23451 audioplayer)
    {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and shows a long toast instead of the track-info dialog.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio23451 outer;
}
