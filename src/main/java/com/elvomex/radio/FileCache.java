/*
 * Maps episode URLs to files in a directory on external storage named after the app, and the
 * constructor creates that directory if it is missing. Each lookup reduces a URL to its last path
 * segment and looks for that name in the directory, so two URLs that end in the same file name
 * share one local file.
 */
package com.elvomex.radio;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileCache {

    private final String name;
    private final File cacheDir;

    public FileCache(Context context){
        //Find the dir to save cached files
        name = context.getResources().getString(R.string.app_name);
        cacheDir = new File(Environment.getExternalStorageDirectory(), name);
        Log.d("PodCastPlayer", "" + cacheDir.getPath());
        if(!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    //get path to file
    public String getPath(String url){
        // Returns the local path when the file exists and the URL unchanged otherwise, so callers
        // get one playable string.
        String filename = getFileName(url);
        File f = new File(cacheDir.getPath(), filename);
        if(f.isFile()){
            return f.getPath();
        } else {
            return url;
        }
    }

    //delete local file
    public boolean delete(String url) {
        try {
            String filename = getFileName(url);
            File f = new File(cacheDir.getPath(), filename);
            return f.delete();
        } catch (Exception e) {
            return false;
        }
    }

    //get local files
    public String[] getListFile() {
        // File.list returns null when the directory is missing or cannot be read.
        return cacheDir.list();
    }

    //check if file is real local
    public boolean isLocal(String url) {
        try {
            String filename = getFileName(url);
            File f = new File(cacheDir.getPath(), filename);
            return f.isFile();
        } catch (Exception e) {
            return false;
        }
    }

    public String getAppName(){
        return name;
    }

    /**
     * Keeps the text after the last slash, so "a/b/ep1.mp3" gives "ep1.mp3". With no slash,
     * lastIndexOf gives -1 and the whole string is kept. A null URL gives null.
     */
    public String getFileName(String url){
        String filename = null;
        if(url != null){
            filename = url.substring(url.lastIndexOf("/") + 1, url.length());
        }
        return filename;
    }

    public String getDir(){
        return cacheDir.getPath();
    }
}
