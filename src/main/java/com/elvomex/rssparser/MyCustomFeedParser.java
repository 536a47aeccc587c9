/*
 * Reads an RSS document from the inherited input stream with a pull parser and turns each item
 * element into a Message. Start tags inside an open item fill its link, description, date, title
 * and media attributes; the item's end tag adds it to the list, and the channel's end tag stops
 * the loop. If setup fails before the first event, null is returned. A later exception ends
 * parsing and returns the items collected so far.
 */
package com.elvomex.rssparser;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MyCustomFeedParser extends BaseFeedParser {

    public MyCustomFeedParser(String url) {
        super(url);
    }

    public List<Message> parse() {
        Message currentMessage = null;
        List<Message> messages = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespaces are not resolved, so "media:content" arrives with its prefix as a literal
            // tag name, and the comparison below matches it.
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser take the encoding from the stream or the XML
            // declaration.
            parser.setInput(this.getInputStream(), null);
            boolean done = false;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // START_DOCUMENT is the first event, so the list exists before any item is
                        // added.
                        messages = new ArrayList<Message>();
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("item")) {
                            currentMessage = new Message();
                        } else if (null != currentMessage) {
                            if (name.equalsIgnoreCase("link")) {
                                // nextText() consumes the text and stops on the element's end tag,
                                // and the parser.next() at the loop's end then moves past that
                                // tag.
                                currentMessage.setLink(parser.nextText());
                            } else if (name.equalsIgnoreCase("description")) {
                                currentMessage.setDescription(parser.nextText());
                            } else if (name.equalsIgnoreCase("pubDate")) {
                                try {
                                    currentMessage.setDate(parser.nextText());
                                } catch (RuntimeException e) {
                                    // An unreadable date drops this item alone; the items after it
                                    // are still read.
                                    currentMessage = null;
                                }
                            } else if (name.equalsIgnoreCase("title")) {
                                currentMessage.setTitle(parser.nextText());
                            } else if (name.equalsIgnoreCase("media:content")) {
                                // media:content carries its data in attributes rather than text;
                                // an absent attribute gives null.
                                currentMessage.setUrl(parser.getAttributeValue(null, "url"));
                                currentMessage.setFileSize(parser.getAttributeValue(null, "fileSize"));
                                currentMessage.setType(parser.getAttributeValue(null, "type"));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        // A null currentMessage here means the item's date failed, so nothing is
                        // added.
                        if (name.equalsIgnoreCase("item") && null != currentMessage) {
                            messages.add(currentMessage);
                        } else if (name.equalsIgnoreCase("channel")) {
                            // Ends the loop at the channel's end tag, so anything after it is not
                            // read.
                            done = true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }
}
