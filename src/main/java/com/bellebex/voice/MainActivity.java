/*
 * Builds a voice-recorder screen: a status line, a record toggle, a dictation button and a list of
 * saved clips, with every clip read back from VoiceStore. Recording writes an m4a file with
 * MediaRecorder into VoiceStore.dir, and stopping either indexes that file as a clip or deletes
 * it. Playback keeps one MediaPlayer at a time, and playingId tells render which card gets the
 * stop label. Dictation uses the on-device SpeechRecognizer and sends its top result either into
 * the open note dialog (noteTarget) or to the clipboard. render rebuilds the whole list from the
 * store after every change, and onPause ends both playback and recording.
 */
package com.bellebex.voice;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.core.BellebexActivity;
import com.bellebex.core.Ui;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * صوتي — مسجل صوتي + تفريغ كلام على الجهاز.
 * التسجيل والتشغيل: تشتغل على أي Android.
 * التفريغ: يعتمد على SpeechRecognizer على الجهاز (يتطلب Android 12+ ودعم الجهاز).
 *   لو مش متاح بتظهر رسالة صريحة.
 */
public class MainActivity extends BellebexActivity {

    /**
     * status shows the current step in words, and recordBtn's label switches between start and
     * stop.
     */
    private TextView status, recordBtn;
    private LinearLayout list;
    private VoiceStore store;

    /**
     * Non-null exactly while a recording runs; toggleRecord and onPause use it to decide whether
     * to stop.
     */
    private MediaRecorder recorder;
    /**
     * The file being written, kept until stopRecording decides whether to index it or delete it.
     */
    private File recordingTo;
    /**
     * Monotonic start time from elapsedRealtime, so changes to the wall clock during a recording
     * don't distort the duration.
     */
    private long recordStart;
    private MediaPlayer player;
    /**
     * Id of the clip now playing, or null; render compares each clip id with it to label the play
     * button.
     */
    private String playingId;

    /**
     * Created on the first dictation, reused for later ones and destroyed in onDestroy.
     */
    private SpeechRecognizer recognizer;

    @Override protected String screenTitle() { return "تفريغ صوتي"; }

    @Override
    protected void build() {
        // The store holds only the context and rereads the index file on every call, so later
        // reads always see earlier writes.
        store = new VoiceStore(this);

        status = Ui.tv(this, "جاهز", 13, 0xFF9A958B, false);
        body.addView(status);

        recordBtn = Ui.button(this, "ابدأ التسجيل", true);
        recordBtn.setOnClickListener(v -> toggleRecord());
        body.addView(Ui.spacer(this, 10));
        body.addView(recordBtn, Ui.full());

        TextView dictate = Ui.button(this, "تفريغ الكلام دلوقتي", false);
        dictate.setOnClickListener(v -> dictateNow());
        body.addView(Ui.spacer(this, 8));
        body.addView(dictate, Ui.full());

        addSection("التسجيلات");
        list = Ui.col(this);
        body.addView(list, Ui.full());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on resume drops clips whose files vanished while away, because store.all skips
        // entries without a file.
        render();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen releases the player; a running recording is finalized and indexed
        // rather than discarded.
        stopPlayback();
        if (recorder != null) stopRecording();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recognizer != null) { recognizer.destroy(); recognizer = null; }
    }

    // ──────────────────────────────────────────────────────────────────
    // التسجيل
    // ──────────────────────────────────────────────────────────────────

    private void toggleRecord() {
        // A second tap while recording stops it.
        if (recorder != null) { stopRecording(); return; }
        // The runtime permission exists from API 23; after a request this returns, and recording
        // resumes from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 77);
            return;
        }
        startRecording();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        // 77 is recording's request code and 78 dictation's, and only the first grant entry is
        // checked.
        if (code == 77 || code == 78) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                if (code == 77) startRecording(); else dictateNow();
            } else toast("التسجيل محتاج إذن الميكروفون");
        }
    }

    private void startRecording() {
        try {
            // The file name doubles as the clip id, e.g. clip_1700000000000.m4a gives id
            // clip_1700000000000.
            String name = "clip_" + System.currentTimeMillis();
            recordingTo = new File(VoiceStore.dir(this), name + ".m4a");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs this order: source, then output format, then encoder and file,
            // then prepare and start; setting the encoder before the format throws.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC at 64 kbps and 44.1 kHz.
            recorder.setAudioEncodingBitRate(64000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(recordingTo.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // Timing starts only after start() succeeds.
            recordStart = SystemClock.elapsedRealtime();
            recordBtn.setText("وقّف التسجيل");
            status.setText("بيسجّل…");
        } catch (Exception e) {
            // Any setup failure releases the recorder and leaves it null, so the next tap tries a
            // fresh start.
            if (recorder != null) recorder.release();
            recorder = null;
            recordBtn.setText("ابدأ التسجيل");
            status.setText("التسجيل مش متاح");
            toast("تعذر بدء التسجيل على الجهاز");
        }
    }

    private void stopRecording() {
        // Duration is measured up to the stop request, e.g. 125000 ms later shows as 2:05.
        long dur = SystemClock.elapsedRealtime() - recordStart;
        try {
            recorder.stop();
        } catch (Exception ignored) {} // stop ممكن يترمي لو التسجيل قصير جداً
        // Release sits in its own try, so it still runs when stop threw.
        try { recorder.release(); } catch (Exception ignored) {}
        recorder = null;
        recordBtn.setText("ابدأ التسجيل");

        // A file of 1000 bytes or less counts as no recording and is deleted; this covers very
        // short clips whose stop failed.
        if (recordingTo != null && recordingTo.exists() && recordingTo.length() > 1000) {
            VoiceStore.Clip c = new VoiceStore.Clip();
            // Stripping .m4a matches Clip.file, which appends it again.
            c.id = recordingTo.getName().replace(".m4a", "");
            c.created = System.currentTimeMillis();
            c.millis = dur;
            c.note = "";
            // add puts the clip first, keeping the list newest first; if the index can't be read
            // or written, the audio file stays and the status says so.
            try {
                store.add(c);
                status.setText("اتسجلت: " + fmt(dur));
            } catch (RuntimeException e) { status.setText("تعذر حفظ التسجيل"); }
        } else {
            if (recordingTo != null) recordingTo.delete();
            status.setText("مفيش تسجيل");
        }
        recordingTo = null;
        render();
    }

    // ──────────────────────────────────────────────────────────────────
    // التشغيل
    // ──────────────────────────────────────────────────────────────────

    private void play(VoiceStore.Clip c) {
        // Ends any current playback first, so at most one player exists.
        stopPlayback();
        try {
            player = new MediaPlayer();
            // prepare is synchronous, so start follows at once.
            player.setDataSource(c.file(this).getAbsolutePath());
            player.prepare();
            player.start();
            playingId = c.id;
            render(); // عشان نبين الزرار "إيقاف" على البطاقة الصح
            // When the clip ends, clearing playingId and redrawing turns its button back to play.
            player.setOnCompletionListener(mp -> {
                stopPlayback();
                render();
            });
        } catch (Exception e) {
            // Releases a player that failed partway through setup and clears playingId.
            stopPlayback();
            toast("تعذر تشغيل التسجيل");
        }
    }

    private void stopPlayback() {
        if (player != null) {
            // Release sits in its own try, so it still runs when stop throws on an unprepared
            // player.
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        // Cleared even when no player existed, so render never shows a stale stop label.
        playingId = null;
    }

    // ──────────────────────────────────────────────────────────────────
    // التفريغ المحلي
    // ──────────────────────────────────────────────────────────────────

    private boolean onDeviceSpeech() {
        // isOnDeviceRecognitionAvailable needs API 31; any Throwable from it counts as
        // unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try { return SpeechRecognizer.isOnDeviceRecognitionAvailable(this); }
        catch (Throwable t) { return false; }
    }

    /**
     * Set by editNote and cleared when its dialog closes; while it is non-null, dictation writes
     * into this field.
     */
    private EditText noteTarget; // أحدث حقل ملاحظة للـ dialog

    private void dictateNow() {
        if (!onDeviceSpeech()) {
            // رسالة صريحة بدل فشل صامت
            new AlertDialog.Builder(this)
                    .setTitle("التفريغ مش متاح")
                    .setMessage("الجهاز ده مش بيدعم التفريغ على الجهاز. التسجيل والملاحظات شغالين عادي، وبتقدر تكتب الملاحظة بإيدك.")
                    .setPositiveButton("تمام", null).show();
            return;
        }
        // The same permission gate as recording under its own code, and a grant lands in
        // onRequestPermissionsResult, which starts dictation again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 78);
            return;
        }
        try {
            // The recognizer is reused, but a new listener replaces the old one on every call.
            if (recognizer == null) recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Asks for Egyptian Arabic in free-form mode.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle p) { status.setText("اتكلم…"); }
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float v) {}
                @Override public void onBufferReceived(byte[] b) {}
                @Override public void onEndOfSpeech() { status.setText("بيحوّل الكلام…"); }
                @Override public void onError(int error) {
                    // The recognizer's numeric error code is shown as is.
                    status.setText("مفيش كلام اتفهم (" + error + ")");
                }
                @Override public void onResults(Bundle results) {
                    ArrayList<String> r = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // The first entry is taken as the best match.
                    if (r == null || r.isEmpty()) { status.setText("مفيش كلام اتفهم"); return; }
                    String text = r.get(0);
                    status.setText("اتفرّغ على الجهاز");
                    // لو فيه حقل ملاحظة مفتوح، نحطها فيه؛ وإلا ننسخها ونقول
                    if (noteTarget != null) {
                        noteTarget.setText(text);
                    } else {
                        clipboard(text);
                        toast("النص اتنسخ، الصقه في ملاحظة أي تسجيل");
                    }
                }
                @Override public void onPartialResults(Bundle p) {}
                @Override public void onEvent(int t, Bundle p) {}
            });
            recognizer.startListening(intent);
            status.setText("بيسمع…");
        } catch (Exception e) {
            status.setText("التفريغ مش متاح دلوقتي");
        }
    }

    /**
     * Failures are swallowed, so the caller's toast appears either way.
     */
    private void clipboard(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("تفريغ", text));
        } catch (Exception ignored) {}
    }

    // ──────────────────────────────────────────────────────────────────
    // الرسم
    // ──────────────────────────────────────────────────────────────────

    private String fmt(long ms) {
        // Integer division drops leftover milliseconds: 59999 ms gives 0:59, 61000 gives 1:01.
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private void render() {
        // The whole list is rebuilt from the store on every call, with no diffing.
        list.removeAllViews();
        // An index that can't be read shows as such, not as an empty list.
        List<VoiceStore.Clip> clips;
        try { clips = store.all(); } catch (RuntimeException e) { clips = null; }
        if (clips == null || clips.isEmpty()) {
            TextView e = Ui.tv(this, clips == null ? "تعذر قراية التسجيلات" : "مفيش تسجيلات لسه.",
                    13, 0xFF9A958B, false);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, dp(20), 0, dp(20));
            list.addView(e);
            return;
        }
        // The Arabic locale supplies month names; one formatter serves every card in this pass.
        SimpleDateFormat df = new SimpleDateFormat("d MMM · HH:mm", new Locale("ar"));
        for (final VoiceStore.Clip c : clips) {
            LinearLayout card = Ui.card(this, 12);

            LinearLayout top = Ui.row(this);
            TextView head = Ui.tv(this, fmt(c.millis) + " · " + df.format(new Date(c.created)),
                    14, 0xFFF4F0E6, true);
            top.addView(head, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            card.addView(top);

            TextView note = Ui.tv(this, c.note.isEmpty() ? "بدون ملاحظة" : c.note,
                    12, c.note.isEmpty() ? 0xFF9A958B : 0xFFF4F0E6, false);
            note.setPadding(0, dp(6), 0, 0);
            card.addView(note);

            LinearLayout acts = Ui.row(this);
            // The label depends on whether this card's id equals playingId.
            TextView playBtn = Ui.button(this, c.id.equals(playingId) ? "إيقاف" : "تشغيل", false);
            playBtn.setOnClickListener(v -> {
                // Tapping the playing clip stops it; tapping another clip goes through play, which
                // stops the current one first.
                if (c.id.equals(playingId)) { stopPlayback(); render(); }
                else play(c);
            });
            TextView noteBtn = Ui.button(this, "ملاحظة", false);
            noteBtn.setOnClickListener(v -> editNote(c));
            TextView delBtn = Ui.button(this, "حذف", false);
            // remove deletes both the index entry and the audio file before the redraw.
            delBtn.setOnClickListener(v -> {
                try { store.remove(c); } catch (RuntimeException e) { toast("تعذر حذف التسجيل"); }
                render();
            });
            Ui.addButton(acts, playBtn, 1);
            Ui.addButton(acts, noteBtn, 1);
            Ui.addButton(acts, delBtn, 1);
            card.addView(Ui.spacer(this, 8));
            card.addView(acts);

            list.addView(card);
        }
    }

    private void editNote(final VoiceStore.Clip c) {
        LinearLayout w = Ui.col(this);
        // Padding is on the top and sides only.
        int p = dp(18);
        w.setPadding(p, p, p, 0);
        w.addView(Ui.tv(this, "ملاحظة على التسجيل", 11, 0xFF9A958B, false));
        final EditText in = new EditText(this);
        in.setText(c.note);
        in.setMinLines(3);
        in.setGravity(Gravity.TOP | Gravity.RIGHT);
        w.addView(in);
        // While the dialog is open, dictation results go into this field.
        noteTarget = in; // عشان لو ضغط "تفريغ الكلام" يحط النص هنا

        // Closing the dialog in any way clears noteTarget; the dictate button keeps the dialog open
        // and calls dictateNow with noteTarget still set, so the result fills this field.
        new AlertDialog.Builder(this)
                .setTitle("ملاحظة")
                .setView(w)
                .setPositiveButton("حفظ", (d, i) -> {
                    // The note is trimmed; updateNote also updates c itself.
                    try { store.updateNote(c, in.getText().toString().trim()); }
                    catch (RuntimeException e) { toast("تعذر حفظ الملاحظة"); }
                    render();
                })
                .setNegativeButton("إلغاء", null)
                .setOnDismissListener(d -> noteTarget = null)
                .setNeutralButton("تفريغ الكلام", null)
                .show().getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> dictateNow());
    }

    // ──────────────────────────────────────────────────────────────────
    // فحص جاهزية
    // ──────────────────────────────────────────────────────────────────

    @Override
    protected String[] selfCheckExtra() {
        // Returns a label, a flag ("1" if the device reports a microphone, else "0") and a detail
        // line, using a fresh VoiceStore.
        try {
            VoiceStore s = new VoiceStore(this);
            int count = s.all().size();
            boolean mic = getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
            return new String[]{"التسجيل", mic ? "1" : "0",
                    count + " تسجيل محفوظ · ميكروفون الجهاز: " + (mic ? "موجود" : "مش موجود")};
        } catch (Throwable t) {
            // Any failure reports flag "0" with the exception's class name.
            return new String[]{"التسجيل", "0", "خطأ: " + t.getClass().getSimpleName()};
        }
    }
}
