/*
 * Orders list items by symbol using case-sensitive String comparison.
 */
package com.ralberio.Phoenix;

import java.util.Comparator;

class ScripComparator implements Comparator<ListItem> {
    public int compare(ListItem s1, ListItem s2) {
        return s1.scrip.compareTo(s2.scrip);
    }
}
