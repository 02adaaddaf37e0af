package com.nordeto.gidlealbumtop;

final class Audio472459$17 implements DetailsCallback
{
final Audio472459 audio;

final AudioItem item;

Audio472459$17(Audio472459 outer, AudioItem audioItem)
{
audio = outer; item = audioItem;
  }

  @Override
  public final void onDetails(TrackDetails details)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    audio.removeDialog(3);
    audio.resetDetails();
    audio.trackInfoTitle = item.title;

    if (details != null)
    {
      audio.trackInfoArtist = details.artist;
      audio.trackInfoAlbum = details.album;
      audio.trackInfoComment = details.comment;
    }
    else
    {
      // Without details, the fields are blanked rather than left null or holding a previous
      // track's values.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoComment = "";
    }

    audio.trackInfoNotes = "";
    audio.trackInfoFileName = item.fileName;
    audio.applyDetails();
    // Set before showDialog(2) so the flag is already true when the dialog opens.
    audio.trackInfoShown = true;
    audio.refreshViews();
    audio.showDialog(2);
  }
}
