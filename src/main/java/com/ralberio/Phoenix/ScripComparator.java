package com.ralberio.Phoenix;

import java.util.Comparator;

/**
 * Orders ListItems by scrip using String.compareTo, so the order is case-sensitive.
 */
class ScripComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        ListItem s1 = (ListItem) o1;
        ListItem s2 = (ListItem) o2;
        return s1.scrip.compareTo(s2.scrip);
    }
}
