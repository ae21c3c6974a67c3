/* Stand-in for the runtime's MediaPlayerWrapper: plays a sound file, such as one of the assets. */
package anywheresoftware.b4a.objects;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

public class MediaPlayerWrapper {
    private MediaPlayer player;

    /**
     * The event name is ignored here, so this stub never raises the Complete event that B4A's
     * MediaPlayer raises after Initialize2 when playback ends.
     */
    public void Initialize2(BA ba, String eventName) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
    }

    public void Load(String dir, String fileName) throws IOException {
        player.reset();
        if (dir.equals(Common.File.getDirAssets())) {
            try (AssetFileDescriptor fd = BA.applicationContext.getAssets().openFd(fileName)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            player.setDataSource(new java.io.File(dir, fileName).getPath());
        }
        player.prepare();
    }

    public void SetVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public void Play() {
        player.start();
    }
}
