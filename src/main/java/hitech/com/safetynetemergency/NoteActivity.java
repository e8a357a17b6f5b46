/*
 * Collects the user's written note, with an optional voice recording, and moves on to
 * AttachmentActivity. onCreate shows the note field, hides the audio panel and the play and pause
 * buttons, and routes all five buttons through one listener. Record, play and pause drive a
 * MediaRecorder and a MediaPlayer. Two flags track their state and decide which buttons are
 * visible. On Next, the note, app version and build timestamp go into CallInformation, any
 * recording is Base64-encoded there on a background thread, and this screen finishes.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONArray;

public class NoteActivity extends Activity implements DataReceivedListener {

    /**
     * True between a successful recorder start and stopRecording. onPause, Next and Pause check it
     * before stopping the recorder.
     */
    boolean recordingInProgress = false;

    TextView textViewNotes;
    EditText notes;
    Button goBack;
    Button goNext;

    Button btnRecord;
    Button btnPlay;
    Button btnPause;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    /**
     * True while a player is running; stopPlaying clears it.
     */
    private boolean playing = false;

    /**
     * Set once RECORD_AUDIO is found granted, and never cleared afterwards.
     */
    private boolean permissionToRecordAccepted = false;
    /**
     * Request code that routes the permission result back to startRecording.
     */
    private final int PERMISSION_REQUEST_AUDIO = 123;

    /**
     * Empty until a recording starts. After that it holds the absolute path of the newest
     * recording file, which playback and Next read.
     */
    private String theVoiceRecordingFileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_step);

        // Only the TABASCO variant swaps the heading text for its own string.
        if (MainActivity.AppVariantName.equals("TABASCO")) {
            textViewNotes = findViewById(R.id.textView6);
            textViewNotes.setText(getResources().getString(R.string.notes_activity_second_step_tabasco));
        }

        notes = findViewById(R.id.notes);
        goBack = findViewById(R.id.goBack);
        goNext = findViewById(R.id.goNext);

        btnRecord = findViewById(R.id.record);
        btnPlay = findViewById(R.id.play);
        btnPause = findViewById(R.id.pause);

        notes.setVisibility(View.VISIBLE);

        LinearLayout pnlAudioRecording = findViewById(R.id.pnlAudioRecording);
        // The audio panel starts hidden. Play and Pause appear only once there is something to
        // play or stop.
        pnlAudioRecording.setVisibility(View.GONE);

        btnRecord.setOnClickListener(buttonClickListener);
        btnPause.setOnClickListener(buttonClickListener);
        btnPause.setVisibility(View.GONE);
        btnPlay.setOnClickListener(buttonClickListener);
        btnPlay.setVisibility(View.GONE);
        goBack.setOnClickListener(buttonClickListener);
        goNext.setOnClickListener(buttonClickListener);

        MainActivity.showApplicationLogo(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping here releases the recorder when the screen leaves the foreground.
        if (recordingInProgress)
            stopRecording();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.showApplicationLogo(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A note still playing is stopped and its player released with the screen
        if (playing)
            stopPlaying();
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.goBack:
                    finish();
                    break;

                case R.id.goNext:
                    // A recording still running is finished first, so the whole note is read
                    if (recordingInProgress)
                        stopRecording();
                    CallInformation.notes = notes.getText().toString();
                    CallInformation.buildVersion = Tools.getAppVersion(NoteActivity.this);
                    // The build timestamp is BuildConfig's fixed value, not read at run time.
                    CallInformation.buildTimeStamp = Tools.formatDateTime(new Date(BuildConfig.TIMESTAMP));

                    // The recording is read on a separate thread and AttachmentActivity starts
                    // without waiting for it. The CallInformation audio fields may therefore be
                    // filled after the next screen has opened.
                    if (!theVoiceRecordingFileName.isEmpty()) {
                        Thread audioThread = new Thread() {
                            public void run() {
                                // try-with-resources closes the file stream. On any error the
                                // trace is printed and the audio fields keep their earlier values.
                                try (FileInputStream fi = new FileInputStream(theVoiceRecordingFileName)) {
                                    byte[] data = getBytesFromInputStream(fi);
                                    // NO_WRAP keeps the Base64 text on one line.
                                    CallInformation.audio = Base64.encodeToString(data, Base64.NO_WRAP);
                                    CallInformation.audioType = "audio/3gpp";
                                    CallInformation.audioName = theVoiceRecordingFileName;
                                    CallInformation.audioDate = Tools.getUtcNow();
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        };

                        audioThread.start();
                    }

                    Intent intent2 = new Intent(NoteActivity.this, AttachmentActivity.class);
                    startActivity(intent2);
                    finish();
                    break;
                case R.id.record:
                    startRecording();
                    break;
                case R.id.play:
                    startPlaying();
                    break;
                case R.id.pause:
                    if (recordingInProgress)
                        stopRecording();

                    if (playing)
                        stopPlaying();
                    break;
            }
        }
    };

    /**
     * Copies the stream into a byte array in chunks of up to 65535 bytes until read returns -1. A
     * 150000-byte file is read as 65535, 65535 and 18930 bytes, and an empty stream yields an
     * empty array. The stream is left open.
     */
    public static byte[] getBytesFromInputStream(InputStream is)
            throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        byte[] buffer = new byte[0xFFFF];

        for (int len; (len = is.read(buffer)) != -1;)
            os.write(buffer, 0, len);

        os.flush();

        return os.toByteArray();
    }

    /**
     * Creates a new empty file named voice_recording plus a unique suffix and .3gp in the app's
     * external Documents directory, so each recording gets its own file.
     */
    private String getVoiceRecordingFileName() throws IOException {
        File outputFile =  getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File theTempFile = File.createTempFile("voice_recording", ".3gp", outputFile);
        return theTempFile.getAbsolutePath();
    }

    /**
     * Without the permission it only sends the request and returns. onRequestPermissionsResult
     * calls it again once the permission is granted.
     */
    private void startRecording() {
        try {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                permissionToRecordAccepted = true;
            else
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_AUDIO);

            if (permissionToRecordAccepted) {
                theVoiceRecordingFileName = getVoiceRecordingFileName();

                // The recorder is set up in the order MediaRecorder requires: source, then output
                // format, then encoder and output file, then prepare before start.
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(theVoiceRecordingFileName);
                recorder.prepare();
                recorder.start();

                recordingInProgress = true;

                // While recording only Pause is shown, described for screen readers as finishing
                // the note.
                btnRecord.setVisibility(View.GONE);
                btnPlay.setVisibility(View.GONE);

                btnPause.setContentDescription(getResources().getString(R.string.finish_recording_the_note));
                btnPause.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            Toast.makeText(this,getResources().getString( R.string.str_unable_to_create_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expects a recorder started by startRecording. It releases that recorder and shows the Record
     * and Play buttons again.
     */
    public void stopRecording() {
        recorder.stop();
        recorder.release();

        recordingInProgress = false;
        btnRecord.setVisibility(View.VISIBLE);
        btnPlay.setVisibility(View.VISIBLE);
        btnPause.setVisibility(View.GONE);
    }

    private void startPlaying() {
        player = new MediaPlayer();

        try {
            player.setDataSource(theVoiceRecordingFileName);
            player.prepare();
            player.start();

            playing = true;

            // When playback reaches the end, the player is released the same way as pressing
            // Pause.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopPlaying();
                }
            });

            btnPlay.setVisibility(View.GONE);
            btnPause.setContentDescription(getResources().getString(R.string.stop_playing_recorded_note));
            btnPause.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopPlaying() {
        player.release();
        player = null;

        playing = false;
        btnPlay.setVisibility(View.VISIBLE);
        btnPause.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On grant, startRecording runs again and now finds the permission granted; on denial a
        // toast is shown.
        if (requestCode == PERMISSION_REQUEST_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startRecording();
            else
                Toast.makeText(this, getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void DataReceived(JSONArray message) {
        // Messages that arrive while this screen is open are passed to
        // MainActivity.onMessageReceived with the flag set to true.
        MainActivity.onMessageReceived(this, message, true);
    }
}
