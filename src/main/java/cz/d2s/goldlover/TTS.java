package cz.d2s.goldlover;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Speaks texts sent by start intents one at a time from a shared queue, and shuts the engine down
 * after the last one. All state is static, so it lives on across service instances.
 */
public class TTS extends Service implements TextToSpeech.OnInitListener {
    public static String TAG = "GL.TTS";

    // Name of the text message to read in this Service
    public static final String TEXT_TO_READ = "TEXT_TO_READ";


    // needed to be able to tell when we have completed saying text
    // so we can stop and shut down this instance of TTS
    static final String UTTERANCE_ID = "FINISHED_PLAYING";

    /**
     * Created only when null in onCreate. It is nulled again after the last message or in
     * onDestroy, so the next start builds a new engine.
     */
    static TextToSpeech tts;
    static boolean initialized = false,
            initializing = false;

    /**
     * The head is the item being spoken. It is removed only in onDone, so it stays in place until
     * that utterance finishes.
     */
    static List<String> queue;

    static volatile boolean isSpeaking;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();

        if (tts == null) {
            Log.v(TAG, "TTS was null");
            tts = new TextToSpeech(getApplicationContext(), this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG,"onStartCommand");

        String textToRead = intent.getStringExtra(TEXT_TO_READ);

        if (queue == null) {
            // The engine's callbacks change the queue on their own thread.
            queue = Collections.synchronizedList(new ArrayList<String>());
        }

        queue.add(textToRead);

        // Before onInit succeeds, text is only queued. onInit then starts reading the queue.
        if (tts != null && initialized) {
            readQueue();
        }

        // return START_NOT_STICKY to tell Android
        // to not restart if the Service is terminated before finishing
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        Log.v(TAG,"onInit");
        // TTS requires Locale to be set
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());
            // In this case initialized stays false, so texts keep being queued but are never
            // spoken.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // the language data is missing or not supported, nothing is read
            } else {
                initialized = true;
                // set listener so we know when the TTS has finished playing the sound
                // and we can gracefully hang up
                tts.setOnUtteranceProgressListener(utteranceProgressListener);

                // read next item in queue if there is one
                readQueue();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG,"onDestroy");
        initialized = false;
        initializing = false;
        if (tts != null) {
            // these operations should finish cleanly for activities that exit gracefully,
            // but this way we know that at least everything is shut down
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    private void readQueue() {
        Log.v(TAG,"readQueue");
        Log.v(TAG,String.format("queue: length = %s, [0] = %s", queue.size(), queue.size() > 0 ? queue.get(0) : "... empty"));

        Bundle ttsParams = new Bundle();
        float volume = 1.0f;
        ttsParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);

        Log.v(TAG,"isSpeaking: " + isSpeaking);

        // Only the head is spoken. The next item waits until onDone removes it and calls this
        // again.
        if (!isSpeaking && queue.size() != 0) {
            Log.v(TAG, "readQueue: " + queue.get(0));
            // Every item uses the same utterance id, so the listener cannot tell items apart and
            // relies on queue order. isSpeaking is set here, not only in onStart, so a text that
            // arrives before the engine starts does not speak the head a second time.
            isSpeaking = true;
            int ok = tts.speak(queue.get(0), TextToSpeech.QUEUE_ADD, ttsParams, UTTERANCE_ID);
            if (ok == TextToSpeech.SUCCESS) {
                Log.v(TAG, "speak success: " + (ok == TextToSpeech.SUCCESS));
            } else {
                Log.e(TAG, "speak success: " + (ok == TextToSpeech.SUCCESS));
                // there was a problem telling the TTS to say the text
                isSpeaking = false;
                stopSelf();
            }
        }
    }

    private UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            Log.v(TAG, "utteranceProgressListener onStart");
            isSpeaking = true;
        }

        @Override
        public void onDone(String utteranceId) {
            Log.v(TAG, "utteranceProgressListener onDone");

            isSpeaking = false;
            // Assumes the finished utterance is the head of the queue.
            queue.remove(0);

            Log.v(TAG, "utteranceProgressListener onDone isSpeaking: " + isSpeaking);

            // drop the remaining messages when muted or during a call
            if (Settings.ttsMuted || (Settings.ttsMuteWhenCalling && Utilities.isInCall(getBaseContext()))) {
                queue.clear();
            }

            int size = queue.size();

            if (size > 0) {

                // Replaces the rest with one summary. For example, with a threshold of 3 and 4
                // left, only "a další 4" is spoken.
                if (Settings.ttsMerge && size >= Settings.ttsMergeTreshold) {
                    queue.clear();

                    if (size < 5) { // Czech plural form for small counts
                        queue.add(String.format("a dal\u0161\u00ed %s", size));
                    } else {        // Czech plural form for 5 and more
                        queue.add(String.format("a dal\u0161\u00edch %s", size));
                    }

                    readQueue();
                } else {
                    readQueue();
                }
            } else {
                // last message is done playing, shut down the TTS engine
                Log.v(TAG, "shutdown");
                // Same teardown as onDestroy. A later start creates a new engine in onCreate.
                initialized = false;
                initializing = false;
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                    tts = null;
                }
                TTS.this.stopSelf();
            }
        }

        @Override
        public void onError(String utteranceId) {
            // The queue is kept, so a later start retries from the same head item.
            Log.v(TAG, "utteranceProgressListener onError");
            isSpeaking = false;
            // there was a problem
            TTS.this.stopSelf();
        }
    };
}
