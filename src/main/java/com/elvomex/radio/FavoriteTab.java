/*
 * Favorites list: reuses the shared fragment with loader 1 and no refresh menu.
 */
package com.elvomex.radio;

import androidx.loader.app.LoaderManager;

public class FavoriteTab extends AllTab.AppListFragment {
    @Override
    public void load() {
        setHasOptionsMenu(false);
        LoaderManager.getInstance(this).initLoader(1, null, this); //1 is ID
    }
}
