package com.nordeto.gidlealbumtop;

final class Audio472459$16 implements AudioLoader.AudioCallbackListener
{
final Audio472459 audio;

final AudioItem item;

Audio472459$16(Audio472459 outer, AudioItem audioItem)
{
audio = outer; item = audioItem;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    // The load result is handled entirely by the outer Audio472459 instance.
    audio.handleLoadResult(item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // only codes -3 and -1 keep the message
    switch (code)
    {
    // All other codes are dropped, leaving any earlier message in place.
    case -3:
    case -1:
      audio.statusMessage = message;
      return;
    }
  }
}
