package com.dorbenia.gunmodsforminecraft.models.rss;

/**
 * One loaded RSS entry, handed on by IAsyncTask.
 */
public class RSSEntry {
}
