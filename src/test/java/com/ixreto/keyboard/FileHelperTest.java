/*
 * Writes a key=value file into a temporary folder, reads it back, then deletes it. The check
 * covers which lines are kept, how duplicate keys and values that hold the delimiter come out, and
 * that reading a missing file gives an empty map.
 */
package com.ixreto.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The key=value reading behind the QA builds' debug_config.txt server override. */
@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsKeyValueLinesAndSkipsTheRest() throws Exception {
        String dir = folder.getRoot().getPath();
        // Four lines: a line without "=" is dropped, the later server_grid line wins, and only the
        // first "=" splits, so the value is "a=b".
        Files.writeString(new File(dir, "debug_config.txt").toPath(),
                "server_grid=qa-api.example\nno delimiter\ntransfer_protocol=http\nserver_grid=a=b\n");
        Map<String, String> config = FileHelper.readKeyValueFile(dir, "debug_config.txt", "=");
        assertEquals(Map.of("server_grid", "a=b", "transfer_protocol", "http"), config);
        assertTrue(FileHelper.deleteFile(dir, "debug_config.txt"));
        // Once the file is deleted, a read returns an empty map instead of failing.
        assertTrue(FileHelper.readKeyValueFile(dir, "debug_config.txt", "=").isEmpty());
    }
}
