/*
 * Callback contract for opening a screen by view name, with a removeName flag.
 */
package com.dorbenia.gunmodsforminecraft.interfaces;

public interface NavigationListener {
    void openScreen(String viewName, boolean removeName);
}
