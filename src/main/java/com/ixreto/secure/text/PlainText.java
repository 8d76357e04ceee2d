/*
 * Holds text unencrypted; all three read methods return the stored string, with null turned into
 * "".
 */
package com.ixreto.secure.text;

public class PlainText extends ProtectedText {
    private String text;

    public PlainText(String initialText)
    {
        this(initialText, false);
    }

    @Override
    public String getText() {

        if (null != text) {
            return text;
        }

        return "";
    }

    @Override
    public String getTextAt(int keyIndex) {
        /// Always return the normal text
        return this.getText();
    }

    @Override
    public String getDisplayText() {
        return this.getText();
    }

    public PlainText(String initialText, boolean pretendWeDecrypted)
    {
        // The flag is ignored; a null value is stored as is and read back as "".
        text = initialText;
    }


}
