/*
 * Plays a numbered tone resource, stopping the current tone first. playSound builds "/<id>.ott",
 * does one read into a 500-byte buffer, wraps it in a tone-format Sound and plays it once. Any
 * exception, such as from a missing resource, leaves the current tone playing.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SoundPlayer {

    private void stopSound()
    {
        if (sound != null) {
            sound.stop();
        }
    }

    private void playSound(int soundId)
    {
        stringBuffer.setLength(0);
        stringBuffer.append("/");
        stringBuffer.append(soundId);
        stringBuffer.append(".ott");
        try {
            InputStream inputStream = getClass().getResourceAsStream(stringBuffer.toString());
            byte[] data = new byte[500];
            inputStream.read(data, 0, data.length);
            inputStream.close();
            stopSound();
            sound = new Sound(data, Sound.FORMAT_TONE);
            sound.init(data, Sound.FORMAT_TONE);
            sound.play(1);
        } catch(Exception e) {
            return;
        }
    }

    public final void play(int soundId)
    {
        playSound(soundId);
    }

    public final void stop()
    {
        stopSound();
    }

    private StringBuffer stringBuffer = new StringBuffer();
    private Sound sound = null;
}
