// Stand-in for FakeSearchView's Searchable (com.github.leonardoxh.fakesearchview, not served by any
// registry): an item a FakeSearchAdapter can filter.
package com.github.leonardoxh.fakesearchview;

public interface Searchable {

    /**
     * @return true when this item is to stay in the list for the search text
     */
    boolean match(CharSequence text);
}
