package com.cyrevik.shuraim;

/**
 * Handles the tags of one item. The item gives the title and path, and the tags give only artist,
 * album and genre.
 */
final class Audio23451_TrackTagsCallback
    implements TrackTagsCallback
{

    Audio23451_TrackTagsCallback(Audio23451 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    /**
     * Hides the getting-track-info dialog before filling the track-info fields and showing the
     * track-info dialog; null tags give empty artist, album and genre.
     */
    @Override
    public final void onTagsRead(TrackTags tracktags)
    {
        outer.removeDialog(Audio23451.DIALOG_GETTING_TRACK_INFO);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (tracktags != null)
        {
            // Fields are copied as given, so non-null tags with null fields pass those nulls on.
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
        // Set before showDialog so the dialog is built in track-info mode.
        outer.showingTrackInfo = true;
        // Reset before showDialog so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audio23451.DIALOG_TRACK_INFO);
    }

    final Audio23451 outer;
    final AudioItem item;
}
