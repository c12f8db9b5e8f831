package com.renvera.visorbox.detector.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Locale;

public class Helper {


    // returns the preferred language that is contained in "languagesForTextToSpeech"
    public static Locale getSelectedLanguage(ArrayList<Locale> languagesForTextToSpeech, boolean useCurrentSelectedLanguage) {

        if (useCurrentSelectedLanguage) // try to find the current language
            for (Locale currentlySelectedLanguage : VBDetectorSettings.getInstance().getLanguageListSelectedByUser())
                if (languagesForTextToSpeech.contains(currentlySelectedLanguage))
                    return currentlySelectedLanguage;

        // now the first choice is the language of the local system
        Locale localSystemLanguage = new Locale(Locale.getDefault().getLanguage());
        if (languagesForTextToSpeech.contains(localSystemLanguage)) {
            return localSystemLanguage;

        } else // take the first language in the languageList
            return languagesForTextToSpeech.get(0);
    }


    public static boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) LibraryInstance.getLibraryContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only CONNECTED counts. CONNECTING, or no active network, gives false.
        return (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED);
    }
}
