/*
 * Keeps the user's most recent language choices in a private SharedPreferences file as a Gson JSON
 * list of Locale. The singleton opens the preferences through the library context once;
 * addSelectedLanguage reads the list, moves the language to the front, trims it to two entries and
 * writes it back through toSettings.
 */
package com.renvera.visorbox.detector.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VBDetectorSettings {
    /**
     * Same double-checked lazy singleton as the detector; volatile makes the unsynchronized check
     * see a fully built instance.
     */
    private static volatile VBDetectorSettings vbDetectorSettingsInstance;
    private SharedPreferences settings;

    private static final String KEY_LANGUAGE_LIST_SELECTED_BY_USER = "languageListSelectedByUser";

    private static final int NUMBER_OF_SELECTED_LANGUAGES = 2;

    public static VBDetectorSettings getInstance() {
        if (vbDetectorSettingsInstance == null) {
            vbDetectorSettingsInstance = getInstanceSynchronized();
        }
        return vbDetectorSettingsInstance;
    }

    private static synchronized VBDetectorSettings getInstanceSynchronized() {
        if (vbDetectorSettingsInstance == null) {
            vbDetectorSettingsInstance = new VBDetectorSettings();
        }
        return vbDetectorSettingsInstance;
    }

    private VBDetectorSettings() {
        // LibraryInstance must already hold a context when the first instance is built.
        settings = LibraryInstance.getLibraryContext().getSharedPreferences("VBDetectorSettings", Context.MODE_PRIVATE);
    }

    public ArrayList<Locale> getLanguageListSelectedByUser() {
        // A missing key reads as "", which Gson turns into null, so the caller always gets a
        // mutable list, empty when nothing is stored.
        String languageListSelectedByUserAsJson = settings.getString(KEY_LANGUAGE_LIST_SELECTED_BY_USER, "");
        ArrayList<Locale> languageListSelectedByUser = new Gson().fromJson(languageListSelectedByUserAsJson, new TypeToken<List<Locale>>() {}.getType());
        if(languageListSelectedByUser==null) {
            languageListSelectedByUser = new ArrayList<Locale>();
        }
        return languageListSelectedByUser;
    }
    public void setLanguageListSelectedByUser(ArrayList<Locale> languageListSelectedByUser) {
        String languageListSelectedByUserAsJson = new Gson().toJson(languageListSelectedByUser, new TypeToken<List<Locale>>(){}.getType());
        toSettings(KEY_LANGUAGE_LIST_SELECTED_BY_USER, languageListSelectedByUserAsJson);
    }
    /**
     * Keeps the list most-recent-first, without duplicates and with at most two entries. Example:
     * [de, en] plus fr gives [fr, de, en], trimmed to [fr, de]; [de, en] plus en gives [en, de]. A
     * null language is ignored.
     */
    public void addSelectedLanguage(Locale language) {
        if(language!=null) {
            ArrayList<Locale> languageListSelectedByUser = getLanguageListSelectedByUser();

            if(languageListSelectedByUser.contains(language)) {
                languageListSelectedByUser.remove(language);
            }
            languageListSelectedByUser.add(0, language);
            if(languageListSelectedByUser.size()>NUMBER_OF_SELECTED_LANGUAGES) {
                languageListSelectedByUser.remove(languageListSelectedByUser.size()-1);
            }

            setLanguageListSelectedByUser(languageListSelectedByUser);
        }
    }

    /**
     * A null value removes the key instead of storing it; apply writes to disk asynchronously.
     */
    private void toSettings(final String key, final String value) {
        SharedPreferences.Editor editor = settings.edit();
        if (value != null) editor.putString(key, value);
        else if (settings.contains(key)) editor.remove(key);
        editor.apply();
    }
}
