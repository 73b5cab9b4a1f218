package com.cyrevik.shuraim;

import android.widget.Toast;

/**
 * Posted when no track info can be had. It leaves the player's pending fields as they are.
 */
final class Audio23451_ShowTrackInfoUnavailable
    implements Runnable
{

    Audio23451_ShowTrackInfoUnavailable(Audio23451 audioplayer)
    {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        // Dismisses the getting-track-info dialog and shows a long toast instead of the track-info
        // dialog.
        outer.removeDialog(Audio23451.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio23451 outer;
}
