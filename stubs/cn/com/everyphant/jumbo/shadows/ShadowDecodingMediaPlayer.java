// Stand-in for the device's audio decoder behind MediaPlayer (and so Ringtone), as a Robolectric
// shadow: Robolectric's player needs every source's length given in advance. Here the length is
// read from the source itself (a file, an android.resource or content URI, or an http(s) URI read
// over the network as Android's player streams it) with the JDK's audio file reader (WAV, AIFF, AU),
// and prepare() fails with an IOException on a source it can't read or decode, as Android's does.
// Playback then runs on the device's clock as Robolectric's player runs it; each start and
// completion is printed as the speaker would give it out.
package cn.com.everyphant.jumbo.shadows;

import android.media.MediaPlayer;
import android.net.Uri;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaPlayer.class)
public class ShadowDecodingMediaPlayer extends ShadowMediaPlayer {
    private String source;
    private boolean decodable;

    @Override
    public void doSetDataSource(DataSource dataSource) {
        source = ReflectionHelpers.getField(dataSource, "dataSource");
        int duration = decodedLength(source);
        decodable = duration >= 0;
        addMediaInfo(dataSource, new MediaInfo(Math.max(duration, 0), 0));
        super.doSetDataSource(dataSource);
    }

    @Implementation
    @Override
    protected void prepare() {
        if (!decodable) {
            // as Android's prepare() (which declares IOException; Robolectric's doesn't)
            ShadowDecodingMediaPlayer.<RuntimeException>sneak(new IOException("Prepare failed.: status=0x1 (" + source + ")"));
        }
        super.prepare();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneak(Throwable t) throws T {
        throw (T) t;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        System.out.println("audio start " + source + " (" + getDuration() + " ms)");
    }

    @Override
    public void invokeCompletionListener() {
        System.out.println("audio complete " + source);
        super.invokeCompletionListener();
    }

    /** The source's length in ms, or -1 if it can't be read or decoded. */
    private static int decodedLength(String source) {
        try (InputStream in = new BufferedInputStream(open(source))) {
            // Only formats the JDK reads (WAV, AIFF, AU) give a length. An MP3 or AAC source,
            // which Android's player decodes, fails prepare() here with an IOException.
            AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
            float frameRate = format.getFormat().getFrameRate();
            return format.getFrameLength() > 0 && frameRate > 0 ? (int) (format.getFrameLength() * 1000L / frameRate) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private static InputStream open(String source) throws IOException {
        if (source.startsWith("/")) return new FileInputStream(source);
        Uri uri = Uri.parse(source);
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) return new URL(source).openStream();
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
    }
}
