/*
 * Callback contract that receives a loaded list of RSSEntry items, plus a separate connection
 * callback.
 */
package com.dorbenia.gunmodsforminecraft.interfaces;

import com.dorbenia.gunmodsforminecraft.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {
    void onLoadFinished(List<RSSEntry> entries);
    void onConnectionInternet();
}
