/*
 * The rules of VoiceStore that every job rests on: order, a missing index, a broken index that is
 * reported and kept, and removal and note changes matched by id.
 */
package com.bellebex.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceStoreTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final VoiceStore store = new VoiceStore(app);

    private VoiceStore.Clip clip(String id) throws Exception {
        VoiceStore.Clip c = new VoiceStore.Clip();
        c.id = id;
        Files.write(c.file(app).toPath(), new byte[10]);
        return c;
    }

    @Test
    public void keepsNewestFirstAndMatchesById() throws Exception {
        assertTrue(store.all().isEmpty());
        VoiceStore.Clip a = clip("a");
        VoiceStore.Clip b = clip("b");
        store.add(a);
        store.add(b);
        store.updateNote(clip("a"), "ملاحظة");
        List<VoiceStore.Clip> all = store.all();
        assertEquals("b", all.get(0).id);
        assertEquals("", all.get(0).note);
        assertEquals("ملاحظة", all.get(1).note);

        store.remove(clip("b"));
        all = store.all();
        assertEquals(1, all.size());
        assertEquals("a", all.get(0).id);
        assertFalse(b.file(app).exists());
        assertTrue(a.file(app).exists());

        clip("c");
        File index = new File(app.getFilesDir(), "clips.json");
        String broken = "[{\"id\":\"a\"},5,{\"id\":\"c\"}]";
        Files.write(index.toPath(), broken.getBytes("UTF-8"));
        assertThrows(IllegalStateException.class, store::all);
        assertThrows(IllegalStateException.class, () -> store.add(clip("d")));
        assertEquals(broken, new String(Files.readAllBytes(index.toPath()), "UTF-8"));
    }
}
