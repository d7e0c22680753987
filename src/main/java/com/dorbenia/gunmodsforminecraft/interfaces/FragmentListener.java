/*
 * Callback contract for switching the shown fragment by tag, with back-stack option and title.
 */
package com.dorbenia.gunmodsforminecraft.interfaces;

public interface FragmentListener {
    void changeFragment(String fragmentTag, boolean addToBackStack, String stackName, String title);
}
