package com.nordeto.gidlealbumtop;

final class Audio472459$18
implements Runnable
{
final Audio472459 audio;

final AudioItem item;

Audio472459$18(Audio472459 outer, AudioItem audioItem)
{
audio = outer; item = audioItem;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.resetDetails();
    // Unlike the details callback, refreshViews runs here before the fields are filled.
    audio.refreshViews();
    audio.trackInfoTitle = item.title;
    // No details are available here, so only the title and file name come from the item.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoComment = "";
    audio.trackInfoNotes = "";
    audio.trackInfoFileName = item.fileName;
    audio.applyDetails();
    audio.trackInfoShown = true;
    audio.showDialog(2);
  }
}
