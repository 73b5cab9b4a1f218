/*
 * Runnable that shows the track-info dialog using only the item's title and path, with artist,
 * album, genre and comment left blank. It first removes the getting-info dialog, clears the
 * pending task and item, and resets the scroll to the top.
 */
package com.cyrevik.shuraim;

final class Audio23451_ShowTrackInfoWithoutTags
    implements Runnable
{

    Audio23451_ShowTrackInfoWithoutTags(Audio23451 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio23451.DIALOG_GETTING_TRACK_INFO);
        outer.pendingTask = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoPath = item.path;
        outer.pendingTrackItem = null;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio23451.DIALOG_TRACK_INFO);
    }

    final Audio23451 outer;
    final AudioItem item;
}
