/*
 * Holds small view helpers that share no state: a text watcher that passes each finished edit on
 * with a fixed target, a test for an editor action or Enter press, keyboard hiding for an activity
 * or a fragment, and partial text styling. Both public hideKeyboard overloads pick a view in the
 * window and hand it to the private one, which needs only that view's window token.
 */
package com.renvera.visorbox.app.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

public class UiHelper {

    /**
     * A TextWatcher bound to its target, which hears of each change once it is made.
     */
    public static abstract class TextChangedListener<T> implements TextWatcher {
        /**
         * Fixed at construction and passed with every change, so one subclass can serve several
         * fields.
         */
        private final T target;

        public TextChangedListener(T target) {
            this.target = target;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only this callback forwards, so subclasses see the finished text and never the
            // intermediate before/on calls.
            onTextChanged(target, s);
        }

        public abstract void onTextChanged(T target, Editable s);
    }

    /**
     * True for the expected IME action, or for the Enter key going down.
     */
    public static boolean isDoSomeThingEditorAction(int actionId, int expectedActionId, KeyEvent event) {
        // For example, an actionId of IME_ACTION_NONE with an Enter ACTION_DOWN event still
        // counts, while the matching ACTION_UP does not, so one Enter press fires once.
        return actionId == expectedActionId ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        // When nothing in the activity has focus, the decor view still gives the window's token,
        // so the keyboard is closed all the same.
        hideKeyboard(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Fragment fragment) {
        if (fragment.getActivity() == null) {
            return;
        }
        // The fragment's root view is used, falling back to the activity's decor view before the
        // fragment has one.
        hideKeyboard(fragment.getActivity(), fragment.getView() != null ? fragment.getView() : fragment.getActivity().getWindow().getDecorView());
    }

    private static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A flags value of 0 hides the keyboard however it was opened.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Styles the characters from start to end (exclusive) bold, italic and underlined as asked.
     */
    public static SpannableString styleString(String text, int start, int end, boolean bold, boolean italic, boolean underline) {
        SpannableString spannableString = new SpannableString(text);
        if (bold || italic) {
            // Bold and italic together go into one BOLD_ITALIC span rather than two spans; for
            // example styleString("Hello world", 0, 5, true, true, false) makes "Hello" bold
            // italic. The start and end must lie within the text, or setSpan throws.
            int style = bold && italic ? Typeface.BOLD_ITALIC : (bold ? Typeface.BOLD : Typeface.ITALIC);
            spannableString.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (underline) {
            spannableString.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }
}
