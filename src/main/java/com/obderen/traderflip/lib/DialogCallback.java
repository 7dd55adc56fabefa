/*
 * Empty implementations of every DialogInterface method, so a subclass overrides only the outcomes
 * it handles.
 */
package com.obderen.traderflip.lib;

abstract public class DialogCallback implements DialogInterface {
    @Override
    public void positive() {

    }
    @Override
    public void negative() {

    }
    @Override
    public void neutral() {

    }
    @Override
    public void always() {

    }
}
