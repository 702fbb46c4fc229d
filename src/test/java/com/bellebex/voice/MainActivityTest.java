/*
 * Each job of the app, started from its launcher under Robolectric and driven by tapping the views
 * on its screen; Robolectric's shadows stand in for the permission prompt, recorder, player, speech
 * recognizer, dialogs, toasts and clipboard.
 */
package com.bellebex.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;

    private Activity open() throws Exception {
        controller = Launch.fromLauncher();
        return controller.get();
    }

    private List<String> texts() {
        List<String> out = new ArrayList<>();
        for (TextView t : Launch.shown(controller.get().getWindow().getDecorView())) out.add(t.getText().toString());
        return out;
    }

    private void tap(String label) {
        for (TextView t : Launch.shown(controller.get().getWindow().getDecorView())) {
            if (t.getText().toString().equals(label)) {
                assertTrue(t.performClick());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no view shows " + label + " in " + texts());
    }

    /** A clip on disk and in the index, as an earlier recording leaves it. */
    private File seed(String id, long created, String note) throws Exception {
        VoiceStore.Clip c = new VoiceStore.Clip();
        c.id = id;
        c.created = created;
        c.millis = 65000;
        c.note = note;
        Files.write(c.file(app).toPath(), new byte[2000]);
        new VoiceStore(app).add(c);
        return c.file(app);
    }

    private String index() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "clips.json").toPath()), "UTF-8");
    }

    private void grantMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The file the recorder was told to write; its shadow writes no audio. */
    private File beingRecorded() throws Exception {
        Field f = MainActivity.class.getDeclaredField("recorder");
        f.setAccessible(true);
        return new File(shadowOf((MediaRecorder) f.get(controller.get())).getOutputPath());
    }

    /** Checks that a recording runs and writes the given bytes into its file, as the microphone would. */
    private File microphoneWrites(int bytes) throws Exception {
        assertTrue(texts().containsAll(Arrays.asList("بيسجّل…", "وقّف التسجيل")));
        File f = beingRecorded();
        Files.write(f.toPath(), new byte[bytes]);
        return f;
    }

    private static EditText field(AlertDialog d) {
        for (TextView t : Launch.shown(d.getWindow().getDecorView())) if (t instanceof EditText) return (EditText) t;
        throw new AssertionError("no field in the dialog");
    }

    private static void press(AlertDialog d, int which) {
        assertTrue(d.getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    @Test
    public void startsFromLauncherAndShowsScreen() throws Exception {
        Activity a = open();
        assertEquals("صوتي", a.getString(R.string.app_name));
        assertTrue(texts().containsAll(Arrays.asList("تفريغ صوتي", "جاهز", "ابدأ التسجيل",
                "تفريغ الكلام دلوقتي", "التسجيلات", "مفيش تسجيلات لسه.")));
    }

    @Test
    public void recordAsksPermissionThenKeepsClip() throws Exception {
        Activity a = open();
        tap("ابدأ التسجيل");
        assertEquals(77, shadowOf(a).getLastRequestedPermission().requestCode);
        grantMicrophone();
        a.onRequestPermissionsResult(77, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        File f = microphoneWrites(1001);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        tap("وقّف التسجيل");
        assertTrue(texts().containsAll(Arrays.asList("اتسجلت: 1:05", "ابدأ التسجيل", "بدون ملاحظة", "تشغيل")));
        assertTrue(index().contains("\"id\":\"" + f.getName().replace(".m4a", "") + "\""));

        Files.write(new File(app.getFilesDir(), "clips.json").toPath(), "[{".getBytes("UTF-8"));
        tap("ابدأ التسجيل");
        microphoneWrites(2000);
        tap("وقّف التسجيل");
        assertTrue(texts().containsAll(Arrays.asList("تعذر حفظ التسجيل", "تعذر قراية التسجيلات")));
        assertEquals("[{", index());
    }

    @Test
    public void recordRefusedOrTooShortKeepsNothing() throws Exception {
        Activity a = open();
        tap("ابدأ التسجيل");
        a.onRequestPermissionsResult(77, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("التسجيل محتاج إذن الميكروفون", ShadowToast.getTextOfLatestToast());
        grantMicrophone();
        tap("ابدأ التسجيل");
        microphoneWrites(1000);
        tap("وقّف التسجيل");
        assertTrue(texts().containsAll(Arrays.asList("مفيش تسجيل", "مفيش تسجيلات لسه.")));
        assertEquals(0, VoiceStore.dir(app).listFiles().length);
    }

    @Test
    public void playStopsOnTapAndAtEndAndToastsFailure() throws Exception {
        File f = seed("clip_1", 1000, "");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        open();
        tap("تشغيل");
        tap("إيقاف");
        tap("تشغيل");
        assertTrue(texts().contains("إيقاف"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(texts().contains("تشغيل"));
        assertFalse(texts().contains("إيقاف"));

        ShadowMediaPlayer.resetStaticState();
        tap("تشغيل");
        assertEquals("تعذر تشغيل التسجيل", ShadowToast.getTextOfLatestToast());
        assertFalse(texts().contains("إيقاف"));
    }

    @Test
    public void noteSavesTrimmedTextAndCancelChangesNothing() throws Exception {
        seed("clip_1", 1000, "");
        open();
        tap("ملاحظة");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        field(d).setText("  أول ملاحظة  ");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts().contains("أول ملاحظة"));
        assertTrue(index().contains("\"note\":\"أول ملاحظة\""));

        tap("ملاحظة");
        d = ShadowAlertDialog.getLatestAlertDialog();
        field(d).setText("تانية");
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(texts().contains("أول ملاحظة"));
        assertFalse(index().contains("تانية"));

        assertTrue(new File(app.getFilesDir(), "clips.json.tmp").mkdir());
        tap("ملاحظة");
        d = ShadowAlertDialog.getLatestAlertDialog();
        field(d).setText("تالتة");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("تعذر حفظ الملاحظة", ShadowToast.getTextOfLatestToast());
        assertTrue(texts().contains("أول ملاحظة"));
        assertTrue(index().contains("أول ملاحظة"));
    }

    @Test
    public void deleteRemovesOnlyThatClipAndItsFile() throws Exception {
        File older = seed("clip_1", 1000, "");
        File newer = seed("clip_2", 2000, "");
        open();
        tap("حذف");
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertFalse(index().contains("clip_2"));
        assertTrue(index().contains("clip_1"));
        assertEquals(1, texts().stream().filter("حذف"::equals).count());
    }

    @Test
    public void dictationCopiesResultOrShowsWhyNot() throws Exception {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        Activity a = open();
        tap("تفريغ الكلام دلوقتي");
        assertEquals("التفريغ مش متاح", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        tap("تفريغ الكلام دلوقتي");
        grantMicrophone();
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(texts().containsAll(Arrays.asList("بيسمع…", "ابدأ التسجيل")));
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(r).triggerOnResults(results("أهلا يا جماعة"));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("أهلا يا جماعة", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("النص اتنسخ، الصقه في ملاحظة أي تسجيل", ShadowToast.getTextOfLatestToast());

        shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(texts().contains("مفيش كلام اتفهم (7)"));
    }

    @Test
    public void dictationFillsOpenNoteDialog() throws Exception {
        seed("clip_1", 1000, "");
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        grantMicrophone();
        open();
        tap("ملاحظة");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        press(d, AlertDialog.BUTTON_NEUTRAL);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("كلام متفرغ"));
        assertTrue(d.isShowing());
        assertEquals("كلام متفرغ", field(d).getText().toString());
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts().contains("كلام متفرغ"));
        assertTrue(index().contains("\"note\":\"كلام متفرغ\""));

        tap("ملاحظة");
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        tap("تفريغ الكلام دلوقتي");
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("للحافظة"));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("للحافظة", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void readinessCheckShowsClipsAndMicrophone() throws Exception {
        seed("clip_1", 1000, "");
        Activity a = open();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        Menu menu = shadowOf(a).getOptionsMenu();
        assertEquals("فحص جاهزية", menu.getItem(0).getTitle().toString());
        assertTrue(menu.performIdentifierAction(menu.getItem(0).getItemId(), 0));
        assertEquals("التسجيل ✓\n1 تسجيل محفوظ · ميكروفون الجهاز: موجود",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals("التسجيل ✗\n1 تسجيل محفوظ · ميكروفون الجهاز: مش موجود",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void clipsOutliveRecreationAndOrphansLeaveAndPauseKeepsRecording() throws Exception {
        File f = seed("clip_1", 1000, "فاكرها");
        open();
        controller.recreate();
        assertTrue(texts().contains("فاكرها"));

        assertTrue(f.delete());
        controller.pause().resume();
        assertTrue(texts().contains("مفيش تسجيلات لسه."));

        grantMicrophone();
        tap("ابدأ التسجيل");
        File rec = microphoneWrites(2000);
        controller.pause();
        List<VoiceStore.Clip> kept = new VoiceStore(app).all();
        assertEquals(1, kept.size());
        assertEquals(rec.getName().replace(".m4a", ""), kept.get(0).id);
    }
}
