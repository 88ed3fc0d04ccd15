/*
 * Tracks text edits for subclasses, which still supply afterTextChanged: after each change it sets
 * deleting and records a character in lastDeletedChar.
 */
package app.util;

import android.text.TextWatcher;

/**
 * TextWatcher die deleting flag setzt, wenn text um genau ein Zeichen kürzer wird
 */
public abstract class BackspaceTrackingWatcher implements TextWatcher {


    public boolean deleting = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


            deleting = false;

            // Example: one backspace gives before=1 and count=0, a difference of 1, and so does
            // replacing two characters with one. Any other edit records the character at
            // start+before, clamped to the last index, or null for empty text.
            if (before - count == 1) {
                deleting = true;
                lastDeletedChar = new Character('\b');
            } else {
                lastDeletedChar = s.length() > 0 ? Character.valueOf(s.charAt(Math.min(start + before, s.length() - 1))) : null;
            }

    }

    public Character lastDeletedChar;

}
