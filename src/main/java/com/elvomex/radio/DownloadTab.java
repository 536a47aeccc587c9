/*
 * Downloads list: reuses the shared fragment with loader 2 and no refresh menu.
 */
package com.elvomex.radio;

import androidx.loader.app.LoaderManager;

public class DownloadTab extends AllTab.AppListFragment {
    @Override
    public void load() {
        setHasOptionsMenu(false);
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }
}
