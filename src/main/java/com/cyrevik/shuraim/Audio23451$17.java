package com.cyrevik.shuraim;

final class Audio23451$17
    implements TrackTagsCallback
{

    Audio23451$17(Audio23451 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    /**
     * Hides dialog 3 before filling the track-info fields and showing dialog 2; null tags give
     * empty artist, album and genre.
     */
    @Override
    public final void onTagsRead(TrackTags tracktags)
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (tracktags != null)
        {
            outer.trackInfoArtist = tracktags.artist;
            outer.trackInfoAlbum = tracktags.album;
            outer.trackInfoGenre = tracktags.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        // The comment field is always cleared, even when tags were read.
        outer.trackInfoComment = "";
        outer.trackInfoPath = item.path;
        outer.pendingTrackItem = null;
        // Set before showDialog(2) so the dialog is built in track-info mode.
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }

    final Audio23451 outer;
    final AudioItem item;
}
