/*
 * Rows are Object arrays in a list, one value per column name; AbstractCursor keeps the position,
 * and every getter reads the row at that position. getRowValues and updateRow let a caller copy
 * the current row, edit the copy and write it back, which notifies the cursor's content observers.
 */
package com.Evsalix.LiveBible.util;

import android.database.AbstractCursor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A cursor over rows held in memory, like MatrixCursor, whose current row can be read and
 * replaced.
 */
public class MutableMatrixCursor extends AbstractCursor {

	private final String[] mColumns;
	private final ArrayList<Object[]> mRows = new ArrayList<Object[]>();

	public MutableMatrixCursor(String[] columns) {
		mColumns = columns;
	}

	public void addRow(Object[] values) {
		if (values.length != mColumns.length) {
			throw new IllegalArgumentException("columnNames.length = " + mColumns.length
					+ ", columnValues.length = " + values.length);
		}
		// The row is copied, so later changes to the caller's array do not reach the cursor.
		mRows.add(Arrays.copyOf(values, values.length, Object[].class));
	}

	public ArrayList<Object> getRowValues() {
		// A fresh list over the row's values; editing it changes nothing until updateRow is
		// called.
		return new ArrayList<Object>(Arrays.asList(current()));
	}

	public void updateRow(ArrayList<Object> values) {
		// Replaces the whole current row with the list's values; a position outside the rows
		// throws IndexOutOfBoundsException.
		mRows.set(getPosition(), values.toArray());
		onChange(false);
	}

	private Object[] current() {
		int pos = getPosition();
		// Before the first move the position is -1, so reading then throws.
		if (pos < 0 || pos >= mRows.size()) {
			throw new android.database.CursorIndexOutOfBoundsException(pos, mRows.size());
		}
		return mRows.get(pos);
	}

	private Object get(int column) {
		if (column < 0 || column >= mColumns.length) {
			throw new android.database.CursorIndexOutOfBoundsException("Requested column: " + column
					+ ", # of columns: " + mColumns.length);
		}
		return current()[column];
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public String[] getColumnNames() {
		return mColumns;
	}

	@Override
	public String getString(int column) {
		Object value = get(column);
		return value == null ? null : value.toString();
	}

	@Override
	public short getShort(int column) {
		Object value = get(column);
		// Null reads as 0, a number is narrowed, and anything else is parsed from its text,
		// throwing NumberFormatException if it is not a number; the other numeric getters follow
		// the same rule.
		if (value == null) return 0;
		if (value instanceof Number) return ((Number) value).shortValue();
		return Short.parseShort(value.toString());
	}

	@Override
	public int getInt(int column) {
		Object value = get(column);
		if (value == null) return 0;
		if (value instanceof Number) return ((Number) value).intValue();
		return Integer.parseInt(value.toString());
	}

	@Override
	public long getLong(int column) {
		Object value = get(column);
		if (value == null) return 0;
		if (value instanceof Number) return ((Number) value).longValue();
		return Long.parseLong(value.toString());
	}

	@Override
	public float getFloat(int column) {
		Object value = get(column);
		if (value == null) return 0.0f;
		if (value instanceof Number) return ((Number) value).floatValue();
		return Float.parseFloat(value.toString());
	}

	@Override
	public double getDouble(int column) {
		Object value = get(column);
		if (value == null) return 0.0d;
		if (value instanceof Number) return ((Number) value).doubleValue();
		return Double.parseDouble(value.toString());
	}

	@Override
	public byte[] getBlob(int column) {
		// Throws ClassCastException unless the value is a byte[] or null.
		return (byte[]) get(column);
	}

	@Override
	public boolean isNull(int column) {
		return get(column) == null;
	}
}
