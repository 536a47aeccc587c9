/*
 * Holds one feed item: its title, link, media URL, size and type, date, and the favourite and
 * downloaded flags. The description is kept twice: about holds the full text stripped of HTML, and
 * description holds only its first paragraph or line, capped in length. Dates are parsed and
 * printed with one shared English pattern, and compareTo() orders messages newest first.
 */
package com.elvomex.rssparser;

import android.text.Html;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Simple class to model a Feed Message
 */
public class Message implements Comparable<Message> {
    private String title;
    private URL link;
    private String description;
    /**
     * Package-visible flags that FeedListAdapter shows as the favourite and downloaded icons.
     */
    boolean favrorite = false;
    boolean download = false;

    private Date date;
    private String about;
    private String url;
    private String fileSize;
    private String type;

    /**
     * Shared by all instances; SimpleDateFormat keeps parsing state, so calls from several threads
     * at once can interfere. parse() reads only up to the year and ignores trailing text such as a
     * time, so parsed dates fall at local midnight.
     */
    static SimpleDateFormat FORMATTER =
            new SimpleDateFormat("E, dd MMM yyyy", Locale.ENGLISH);

    public Message() {

    }

    /**
     * The date comes from epoch milliseconds; link is left null.
     */
    public Message(String _title, String _description, String _url, String _fileSize, String _type, long _millisec, String _about) {
        title = _title;
        description = _description;
        url = _url;
        fileSize = _fileSize;
        type = _type;
        setDate(_millisec);
        about = _about;
    }

    public Message(String _title, String _description, String _url, String _fileSize, String _type, long _millisec, String _about, boolean _download, boolean _favrorite) {
        this(_title, _description, _url, _fileSize, _type, _millisec, _about);
        download = _download;
        favrorite = _favrorite;
    }

    public void setUrl(String set){
        url = set;
    }
    public String getUrl(){
        return  url;
    }

    public void setFileSize(String set){ fileSize = set; }
    public String getFileSize(){ return fileSize; }

    public void setType(String set){
        type = set;
    }
    public String getType(){
        return  type;
    }

    public void setAbout(String set){
        about = set;
    }
    public String getAbout(){
        return  about;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String _title) {
        title = _title;
    }

    public URL getLink() {
        return link;
    }

    /**
     * A malformed link is printed and the previous value is kept, which is null if none was set.
     */
    public void setLink(String _link) {
        try {
            link = new URL(_link);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * Example: "<p>A</p><p>B</p>" sets about to the plain text of both paragraphs, while
     * description is cut before the first "</p>" to "<p>A", which converts to "A".
     */
    public void setDescription(String _description) {
        about = html2text(_description);

        // Keep only the first paragraph or line as the short description
        if(_description.contains("</p>")){
            _description = _description.substring(0, _description.indexOf("</p>"));
        } else if(_description.contains("\n")){
            _description = _description.substring(0, _description.indexOf("\n"));
        } else {
            description = _description;
        }

        description = html2text(_description);

        // Example: 200 characters of text keep the first 188 plus " ...", giving 192 characters.
        if (description.length() > 188){
            description = description.substring(0,188) + " ...";
        }

    }

    /**
     * Needs a date set beforehand; getDateMilli() and compareTo() need one too.
     */
    public String getDate() {
        return FORMATTER.format(date);
    }

    public long getDateMilli() {
        return date.getTime();
    }

    public void setDate(String _date) {
        try {
            // An unparseable date throws, and MyCustomFeedParser.parse() then drops that item.
            date = FORMATTER.parse(_date.trim());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public void setDate(long _millisec) {
        date = new Date(_millisec);
    }

    /**
     * Compares the other date to this one, reversing the natural order, so sorting puts later
     * dates first; a null argument makes this message count as larger.
     */
    @Override
    public int compareTo(Message another) {
        if (another == null) return 1;
        return another.date.compareTo(date);
    }

    public String html2text(String html) {
        // Drops tags and decodes entities; paragraph breaks come through as newlines.
        return Html.fromHtml(html).toString();
    }

    public void setDownload(boolean _download){
        download = _download;
    }

    public  void setFavrorite(boolean _favrorite){
        favrorite = _favrorite;
    }

    public boolean isDownload(){
        return download;
    }
    public boolean isFavrorite(){
        return favrorite;
    }

}
