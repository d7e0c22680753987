/*
 * Single-method contract for implementers that display an element.
 */
package com.dorbenia.gunmodsforminecraft.interfaces;

public interface IDisplayElement {
    void displayElement();
}
