/*
 * Checks, under Robolectric, three rules other code relies on: CoreFileTools.MD5 hex output,
 * CoreMain's mapping from widget id to icon key, and that Utils.NutraBaseImageDecoder closes every
 * stream it gets from its downloader. No icon service is started here.
 */
package com.dalbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void md5FileNamesKeepLeadingZerosOfEachByte() {
        CoreFileTools tools = new CoreFileTools(RuntimeEnvironment.getApplication());
        // The digest of "abc" has 0x01 as its second byte, which must print as "01"; with leading
        // zeros kept the result is 16 bytes times 2, so 32 characters, and dropping them would
        // give "9015..." at 31.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", tools.MD5("abc"));
    }

    @Test
    public void widgetMappingKeepsOneIconPerWidget() {
        CoreMain coreMain = new CoreMain(RuntimeEnvironment.getApplication(), true);
        coreMain.AddWidget(7, "nicholas");
        // Adding widget 7 a second time replaces its icon, so the last key added, "kazan", wins.
        coreMain.AddWidget(7, "kazan");
        coreMain.AddWidget(8, "nicholas");
        assertEquals("kazan", coreMain.GetIconKeyByWidgetId(7).result);
        coreMain.DeleteWidget(7);
        // A deleted mapping reads back as an empty string rather than null, so callers compare
        // with "".
        assertEquals("", coreMain.GetIconKeyByWidgetId(7).result);
        // The delete removes only widget 7's row; widget 8, sharing "nicholas", keeps it.
        assertEquals("nicholas", coreMain.GetIconKeyByWidgetId(8).result);
    }

    @Test
    public void thumbnailDecoderClosesEveryDownloadedStream() throws Exception {
        byte[] png = Files.readAllBytes(new File("stubs/service/data/images/nicholas.png").toPath());
        List<Boolean> closed = new ArrayList<>();
        // Every download call hands out a new stream with its own index into closed, and close()
        // sets that entry, so the list ends with one flag per stream opened.
        ImageDownloader downloader = (uri, extra) -> {
            int stream = closed.size();
            closed.add(false);
            return new ByteArrayInputStream(png) {
                @Override
                public void close() {
                    closed.set(stream, true);
                }
            };
        };
        ImageDecodingInfo thumbnail = new ImageDecodingInfo("nicholas", "thumb", "thumb", new ImageSize(64, 64),
                ViewScaleType.FIT_INSIDE, downloader, new DisplayImageOptions.Builder().build());
        assertNotNull(new Utils.NutraBaseImageDecoder(false).decode(thumbnail));
        // The decoder is expected to open the image twice for one decode and to close both; a
        // third open or any stream left open fails this check.
        assertEquals(List.of(true, true), closed);
    }
}
