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
    Audio472459.access$5300(audio);
    // Unlike the details callback, access$5500 runs here before the fields are filled.
    Audio472459.access$5500(audio);
    audio.trackInfoTitle = item.title;
    // No details are available here, so only the title and file name come from the item.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoComment = "";
    audio.trackInfoNotes = "";
    audio.trackInfoFileName = item.fileName;
    Audio472459.access$5100(audio);
    audio.trackInfoShown = true;
    audio.showDialog(2);
  }
}
