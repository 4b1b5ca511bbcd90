/*
 * Adds bullet and number markers for the list tags that Android's Html parser hands to a custom
 * tag handler. The last ul or ol tag seen sets the list kind used by later li tags. mFirst flips
 * on each li event, so one call appends a marker and the next only resets the flag.
 */
package com.ub.gan.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class ExtendTagHandler implements Html.TagHandler {
    private boolean mFirst = true;
    private String mParent = null;
    private int mIndex = 1;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equals("ul")) {
            mParent = "ul";
        } else if (tag.equals("ol")) {
            mParent = "ol";
            // Numbering restarts at 1 on every ol event, opening or closing.
            mIndex = 1;
        }

        if (tag.equals("li")) {
            if (mParent.equals("ul")) {
                if (mFirst) {
                    output.append("\n\t•");
                    mFirst = false;
                } else {
                    mFirst = true;
                }
            } else {
                if (mFirst) {
                    // For example, three items in an ol give "\n\t1. ", "\n\t2. " and "\n\t3. ".
                    output.append("\n\t" + mIndex + ". ");
                    mFirst = false;
                    mIndex++;
                } else {
                    mFirst = true;
                }
            }
        }
    }
}
