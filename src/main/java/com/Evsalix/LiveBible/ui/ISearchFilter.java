/*
 * Contract for supplying filter text and handling submitted search queries.
 */
package com.Evsalix.LiveBible.ui;

public interface ISearchFilter {
    abstract String getFilterText ();
    abstract boolean onSearchSubmit(String query);
}
