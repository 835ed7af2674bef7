/*
 * Failure path for an Audio41078 track lookup; unlike the success paths, it changes no activity
 * fields.
 */
package net.mivorio.dev353832.app351666;

import android.widget.Toast;

final class Audio41078_TrackInfoFailed implements Runnable
{
	final Audio41078 audio;

	Audio41078_TrackInfoFailed(Audio41078 audio)
	{
		this.audio = audio;
	}

	@Override
	public void run()
	{
		// Dialog 3 is removed first, then a long toast reports the failure.
		audio.removeDialog(3);
		Toast
			.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
