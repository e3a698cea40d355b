/*
 * Supplies list formatting to Html.fromHtml through its tag callback. Containers ul, ol and dd,
 * with any "list-" prefix stripped, push onto tagStack and save the running ol counter in
 * outerIndexes, so nested lists number from 1 and the outer count resumes on close. Each closing
 * li decorates the text since the last newline according to the innermost container.
 */
package com.gallelix.copypaste;

import android.text.Editable;
import android.text.Html;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.XMLReader;

public class HtmlListTagHandler implements Html.TagHandler {
    private int orderedIndex = 0;
    private Vector<String> tagStack = new Vector<>();
    // The item counts of the lists around the current one
    private Stack<Integer> outerIndexes = new Stack<>();

    private void appendListItem(Editable output) {
        if (this.tagStack.lastElement().equals("ul")) {
            output.append("\n");

            String[] lines = output.toString().split("\n");
            // Finds the item's start from the last line: for "Intro\nItem" the appended newline
            // gives length 11, split drops the trailing empty piece, so lastIndex = 11 - 4 - 1 =
            // 6, the 'I'.
            int lastIndex = output.length() - (lines[lines.length - 1].length()) - 1;
            // Indent grows 15 px per open container, e.g. 30 for a list nested two deep.
            output.setSpan(new BulletSpan(15 * tagStack.size()), lastIndex, output.length(), 0);

        } else if (this.tagStack.lastElement().equals("ol")) {
            this.orderedIndex++;
            output.append("\n");

            String[] lines = output.toString().split("\n");
            int lastIndex = output.length() - (lines[lines.length - 1].length()) - 1;
            // The number goes in before the span is set, so the margin span covers "1. " as well.
            output.insert(lastIndex, this.orderedIndex + ". ");
            output.setSpan(new LeadingMarginSpan.Standard(15 * tagStack.size()), lastIndex, output.length(), 0);
        }
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        tag = tag.replaceFirst("^list-", "");

        if (tag.equals("ul") || tag.equals("ol") || tag.equals("dd")) {
            if (opening) {
                this.tagStack.add(tag);
                this.outerIndexes.push(this.orderedIndex);
                this.orderedIndex = 0;
            } else {
                // Removes the last matching entry and restores the enclosing list's counter.
                this.tagStack.remove(this.tagStack.lastIndexOf(tag));
                this.orderedIndex = this.outerIndexes.pop();
            }
        } else if (tag.equals("li")) {
            if (!opening){
                appendListItem(output);
            }
        }
    }
}
