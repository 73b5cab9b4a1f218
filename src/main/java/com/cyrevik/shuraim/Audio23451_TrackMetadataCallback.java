/*
 * Receives metadata loader results for one track: loaded metadata is shown through the player's
 * showTrackInfo, while on failure only codes -1 and -3 keep the returned html in lastBadHtml, and
 * other codes are ignored.
 */
package com.cyrevik.shuraim;

final class Audio23451_TrackMetadataCallback
    implements TrackMetadataLoader.Callback
{

    Audio23451_TrackMetadataCallback(Audio23451 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onLoadFailed(String html, int code)
    {
        switch (code)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            outer.lastBadHtml = html;
            break;
        }
    }

    final Audio23451 outer;
    final AudioItem item;
}
