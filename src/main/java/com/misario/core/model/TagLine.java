package com.misario.core.model;

import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlTable;

/**
 * A suggested opening line from message/taglines; the text itself is the key.
 */
@SqlTable()
public class TagLine {

    @SqlColumn(value = "text", primary = true)
    private String mText;

    public TagLine() {

    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
    }
}
