/*
 * Abstract text holder with three read views: the text, the text for a key index, and display
 * text.
 */
package com.ixreto.secure.text;

public abstract class ProtectedText {
    public ProtectedText()
    {
    }
    public abstract String getText();
    public abstract String getTextAt(int index);
    public abstract String getDisplayText();
}
