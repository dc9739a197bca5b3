/*
 * Streams html through TagSoup's SAX parser and reports each start and end tag to a TagVisitor
 * under its lowercased local name. Text content is appended to one SpannableStringBuilder shared
 * across the whole parse, and the visitor receives it as output. The visitor can therefore place
 * spans relative to the text seen so far. End tags carry null attributes, which getAttribute
 * accepts.
 */
package com.fenreria.sdk;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;

import java.io.StringReader;
import java.util.Locale;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 用TagSoup遍历html，每个开始/结束标签交给TagVisitor处理
 */
public class HtmlParser {
    private static final String TAG = "HtmlParser";

    public interface TagVisitor {
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }

    public static void parse(String html, final TagVisitor visitor) {
        final SpannableStringBuilder output = new SpannableStringBuilder();
        Parser parser = new Parser();
        parser.setContentHandler(new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // Locale.ENGLISH keeps lowercasing independent of the device locale; under a
                // Turkish locale, TITLE would otherwise lowercase with a dotless i.
                visitor.handleTag(true, localName.toLowerCase(Locale.ENGLISH), output, attributes);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                visitor.handleTag(false, localName.toLowerCase(Locale.ENGLISH), output, null);
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                // SAX may split one text run across several characters calls, and appending each
                // piece keeps the text whole.
                output.append(new String(ch, start, length));
            }
        });

        try {
            // Any parse exception is logged and swallowed. The visitor may then have seen only
            // part of the document, and the caller gets no signal.
            parser.parse(new InputSource(new StringReader(html)));
        } catch (Exception e) {
            Log.e(TAG, "parse html error", e);
        }
    }

    public static String getAttribute(Attributes attributes, String name) {
        // End tags pass null attributes, which yield null here instead of an exception.
        if (attributes == null) {
            return null;
        }
        return attributes.getValue(name);
    }
}
