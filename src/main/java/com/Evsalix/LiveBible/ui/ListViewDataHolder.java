/*
 * Bundles a tapped list row's position, id and data object so they travel together, for example as
 * an action mode's tag.
 */
package com.Evsalix.LiveBible.ui;

public class ListViewDataHolder {
    int _position;
    long _id;
    Object _data;

    public ListViewDataHolder(int position, long id, Object data) {
        _position = position;
        _id = id;
        _data = data;
    }

    public Object getData() {
        return _data;
    }

    public long getId() {
        return _id;
    }

    public int getPosition() {
        return _position;
    }
}
