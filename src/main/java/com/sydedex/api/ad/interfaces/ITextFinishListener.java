/*
 * Reports finished text with its length, or a separate signal that the text is not full.
 */
package com.sydedex.api.ad.interfaces;

public interface ITextFinishListener {
    void onTextFinish(CharSequence text, int length);

    void onTextNotFull();
}
