/*
 * Speaks texts through one shared Android TextToSpeech engine created on the library context.
 * Until the engine reports success in onInit, announce queues texts and setLanguage stores the
 * locale. onInit then applies that locale and speaks the queue in order. onInit and every public
 * instance method lock the same object, so a text cannot slip in between the ready flag changing
 * and the queue being spoken.
 */
package ch.sytavia.intros_oev_radar.detector.android.util;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import timber.log.Timber;

/**
 * Wraps Android's TextToSpeech on the library context. Texts announced before the engine is ready
 * are kept and spoken, in order, once it is.
 */
public class TTSWrapper implements TextToSpeech.OnInitListener {

    /**
     * Created by the first getInstance call, which also starts the engine.
     */
    private static TTSWrapper ttsWrapperInstance = null;

    /**
     * Checks without the lock first and takes the class lock only while no instance exists;
     * getInstanceSynchronized checks again under the lock, so two callers cannot both construct
     * one.
     */
    public static TTSWrapper getInstance() {
        if (ttsWrapperInstance == null) {
            ttsWrapperInstance = getInstanceSynchronized();
        }
        return ttsWrapperInstance;
    }

    private synchronized static TTSWrapper getInstanceSynchronized() {
        if (ttsWrapperInstance == null) {
            ttsWrapperInstance = new TTSWrapper();
        }
        return ttsWrapperInstance;
    }

    private final TextToSpeech textToSpeech;
    private final List<String> pendingAnnouncements = new ArrayList<>();
    private Locale pendingLanguage = null;
    /**
     * Set only by a successful onInit; while false, texts and the locale wait in the two fields
     * above.
     */
    private boolean ready = false;

    private TTSWrapper() {
        textToSpeech = new TextToSpeech(LibraryInstance.getLibraryContext(), this);
    }

    @Override
    public synchronized void onInit(int status) {
        // On failure ready stays false, so later texts keep being queued and the locale keeps
        // being stored.
        if (status != TextToSpeech.SUCCESS) {
            Timber.e("text to speech initialisation failed: %1$d", status);
            return;
        }
        ready = true;
        // The locale is applied before the queued texts are spoken, so they are spoken in it.
        if (pendingLanguage != null) {
            textToSpeech.setLanguage(pendingLanguage);
            pendingLanguage = null;
        }
        for (String text : pendingAnnouncements) {
            speak(text);
        }
        pendingAnnouncements.clear();
    }

    public synchronized void announce(String text) {
        if (ready) {
            speak(text);
        } else {
            pendingAnnouncements.add(text);
        }
    }

    private void speak(String text) {
        // QUEUE_ADD keeps earlier announcements from being cut off
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
    }

    /**
     * Before the engine is ready, this is the locale waiting to be applied, or null if none was
     * set; afterwards it is the current voice's locale, or null without a voice.
     */
    @Nullable
    public synchronized Locale getLanguage() {
        if (!ready) {
            return pendingLanguage;
        }
        Voice voice = textToSpeech.getVoice();
        return voice != null ? voice.getLocale() : null;
    }

    public synchronized void setLanguage(Locale locale) {
        if (ready) {
            textToSpeech.setLanguage(locale);
        } else {
            pendingLanguage = locale;
        }
    }
}
