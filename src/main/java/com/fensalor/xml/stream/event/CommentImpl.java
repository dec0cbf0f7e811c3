/*
 * A mutable COMMENT event whose text is set after construction and returned as given.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.Comment;

public class CommentImpl extends XMLEventImpl implements Comment {
    private String text;

    public CommentImpl() {
        super(COMMENT);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
