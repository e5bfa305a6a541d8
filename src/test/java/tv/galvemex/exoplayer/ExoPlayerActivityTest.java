package tv.galvemex.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest {

    static String clipUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "clip.mkv");
        try (InputStream in = ExoPlayerActivityTest.class.getResourceAsStream("/clip.mkv")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Uri.fromFile(file).toString();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void launchPlaysTheCurrentItemWithItsTitle() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ExoPlayerLauncher.launchExoPlayer(launcher, new RequiredVideoMeta(clipUrl(), "Clip", 7));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ExoPlayerActivity activity = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup().get();
        Player player = ((PlayerView) activity.findViewById(R.id.vixi_exo_player)).getPlayer();
        waitFor(player::isPlaying);
        assertTrue(player.isPlaying());
        assertEquals("Clip", ((TextView) activity.findViewById(R.id.video_title)).getText().toString());
    }
}
