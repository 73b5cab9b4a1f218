package com.cyrevik.shuraim;

final class Audio23451$18
    implements Runnable
{

    Audio23451$18(Audio23451 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback when tags cannot be read: title and path come from the item, all other fields
        // stay empty.
        outer.removeDialog(3);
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
        outer.showDialog(2);
    }

    final Audio23451 outer;
    final AudioItem item;
}
