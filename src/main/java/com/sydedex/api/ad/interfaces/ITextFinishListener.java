/*
 * Reports finished text with a percentage, or a separate signal that the text is not full.
 */
package com.sydedex.api.ad.interfaces;

public interface ITextFinishListener {
    void onTextFinish(CharSequence text, int percentage);

    void onTextNotFull();
}
