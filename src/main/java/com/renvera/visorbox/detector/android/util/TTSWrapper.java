/*
 * Keeps one text-to-speech engine for the process and speaks texts through it, each new text
 * cutting off the last. Creating the single instance starts the engine, which reports back later
 * through onInit. Any text that arrives before then is held and spoken at that point.
 */
package com.renvera.visorbox.detector.android.util;

import android.speech.tts.TextToSpeech;

/**
 * The app's text-to-speech, one TextToSpeech engine on the library context. Text announced before
 * the engine is ready is spoken once it is.
 */
public class TTSWrapper implements TextToSpeech.OnInitListener {
    private static volatile TTSWrapper ttsWrapperInstance;

    private TextToSpeech textToSpeech;
    private boolean initialized = false;
    private String pendingText = null;

    public static TTSWrapper getInstance() {
        // Double-checked creation: the unsynchronized read is the fast path, and the synchronized
        // method settles races on first use.
        if (ttsWrapperInstance == null) {
            ttsWrapperInstance = getInstanceSynchronized();
        }
        return ttsWrapperInstance;
    }

    private static synchronized TTSWrapper getInstanceSynchronized() {
        if (ttsWrapperInstance == null) {
            ttsWrapperInstance = new TTSWrapper();
        }
        return ttsWrapperInstance;
    }

    private TTSWrapper() {
        textToSpeech = new TextToSpeech(LibraryInstance.getLibraryContext(), this);
    }

    @Override
    public void onInit(int status) {
        // A failed start leaves initialized false, so every later text is only stored and never
        // spoken.
        initialized = status == TextToSpeech.SUCCESS;
        if (initialized && pendingText != null) {
            announce(pendingText);
            pendingText = null;
        }
    }

    /**
     * Replaces whatever is being spoken.
     */
    public void announce(String text) {
        if (initialized) {
            // QUEUE_FLUSH drops whatever is speaking or queued, so the latest text wins.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "announce");
        } else {
            // Only the newest text is kept, so two texts sent before init leave just the second to
            // be spoken.
            pendingText = text;
        }
    }
}
