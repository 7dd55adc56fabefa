/*
 * Declares handlers for positive, negative and neutral dialog results, plus always().
 */
package com.obderen.traderflip.lib;

public interface DialogInterface {
    public void positive();
    public void negative();
    public void neutral();
    public void always();
}
