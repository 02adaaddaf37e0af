package com.nordeto.gidlealbumtop;

import android.widget.Toast;

final class Audio472459$19
implements Runnable
{
final Audio472459 audio;

Audio472459$19(Audio472459 outer)
{
audio = outer;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Toast duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
