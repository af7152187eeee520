/*
 * Plain data holder for one widget row; every field is display text.
 */
package com.ralberio.Phoenix;

/**
 * List item object
 *
 */
public class ListItem {

    public String scrip;
    public String ltp;
    public String vol;
    public String chg;
    public String perChg;
}
