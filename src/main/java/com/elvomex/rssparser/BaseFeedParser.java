/*
 * Holds a feed address set once at construction; each getInputStream call opens a new stream on
 * it, which the caller must close.
 */
package com.elvomex.rssparser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Base of the feed parsers: holds the feed's address and opens it.
 */
public class BaseFeedParser {

    private final String feedUrl;

    public BaseFeedParser(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    protected InputStream getInputStream() throws IOException {
        return new URL(feedUrl).openStream();
    }
}
