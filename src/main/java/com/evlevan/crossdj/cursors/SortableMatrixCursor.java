/*
 * Holds string rows in memory and serves them through the cursor API, with sorting by one column
 * and a fast-scroll section index built from the sorted rows. Rows are added with addRow, then
 * sortBy orders them and rebuilds both the label-to-first-row map and the sections array. The
 * section methods read that map and array, so they need sortBy to have run first; until then both
 * are null. Typed getters all go through get, which checks the column and the current position
 * before returning the stored string.
 */
package com.evlevan.crossdj.cursors;

import android.database.AbstractCursor;
import android.database.CursorIndexOutOfBoundsException;
import android.util.Log;

import com.evlevan.crossdj.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SortableMatrixCursor extends AbstractCursor
{

	/**
	 * Schema used by addRow to check row width and by the name lookups.
	 */
	private String[] columnNames;
	/**
	 * Section labels in map order, rebuilt by each sortBy call.
	 */
	private String[] sections;

	/**
	 * Each entry is one row, with one string per column.
	 */
	private ArrayList<String[]> values;

	private Comparator<String[]> rowsComparator;
	/**
	 * Maps each section label to the index of the first sorted row in it, ordered by the same
	 * comparator direction as the rows.
	 */
	private TreeMap<String, Integer> alphaIndexer;


	public SortableMatrixCursor(String[] columnNames)
	{
		super();
		this.columnNames = columnNames;
		this.values = new ArrayList<>();
	}

	public SortableMatrixCursor(String[] columnNames, int initialCapacity)
	{
		super();
		this.columnNames = columnNames;
		this.values = new ArrayList<>(initialCapacity);
	}

	/**
	 * Each label is the row's first character in upper case. Letters get their own section, and
	 * every other character or an empty value falls under "#". Only the first row seen for a label
	 * is recorded, so with sorted rows that is where the section starts.
	 */
	private void constructAlphaNumericIndexer(boolean ascendant, int columnIndex)
	{
		String current;
		for (int i = 0; i < this.values.size(); i++)
		{
			current = this.values.get(i)[columnIndex];
			current = current.isEmpty() ? "#" : current.substring(0, 1).toUpperCase(Locale.ENGLISH);
			if (current.matches("[a-zA-Z]"))
			{
				if (!alphaIndexer.containsKey(current))
				{
					alphaIndexer.put(current, i);
				}
			} else
			{
				if (!alphaIndexer.containsKey("#"))
				{
					alphaIndexer.put("#", i);
				}
			}

		}
	}

	/**
	 * Groups rows into 10-wide BPM buckets and labels each one by its bucket floor. Min carries
	 * over between rows, so this relies on the rows already being sorted in the same direction. A
	 * value of a single space goes under " N/A".
	 */
	private void constructBPMIndexer(boolean ascendant, int columnIndex)
	{
		int min = 0;
		if (!ascendant)
			min = -1;
		String current;
		for (int i = 0; i < this.values.size(); i++)
		{
			current = this.values.get(i)[columnIndex];

			if (current.equals(" "))
			{
				if (!alphaIndexer.containsKey(" N/A"))
				{
					alphaIndexer.put(" N/A", i);
				}
			} else
			{
				// The value may be fractional; the cast truncates it toward zero.
				int bpm = (int) Double.parseDouble(current);
				if (ascendant)
				{
					// Example ascending: for 125, min climbs to 120 because 125 > 120 but not >
					// 130, so the label is "120". For exactly 120 it stops at 110, so the label is
					// "110".
					while (bpm > min + 10)
						min += 10;

					if (!alphaIndexer.containsKey(min + ""))
					{
						alphaIndexer.put(min + "", i);
					}
				} else
				{
					// In descending order the first numeric row sets the floor, for example 128
					// gives 120. A later 115 drops it to 110.
					if (min < 0)
					{
						min = (bpm / 10) * 10;
					}
					while (bpm < min)
						min -= 10;

					if (!alphaIndexer.containsKey(min + ""))
					{
						alphaIndexer.put(min + "", i);
					}
				}
			}
		}
	}

	/**
	 * Works the same as the BPM grouping, with buckets of 60000 labelled in whole minutes. For
	 * example, ascending 150000 climbs to 120000 and gives "2 min".
	 */
	private void constructDurationIndexer(boolean ascendant, int columnIndex)
	{
		int min = 0;
		if (!ascendant)
			min = -1;
		for (int i = 0; i < this.values.size(); i++)
		{
			int current = Integer.parseInt(this.values.get(i)[columnIndex]);
			if (ascendant)
			{
				while (current > min + 60000)
				{
					min += 60000;
				}
				int t = min / 60000;
				if (!alphaIndexer.containsKey(t + " min"))
				{
					alphaIndexer.put(t + " min", i);
				}
			} else
			{
				if (min < 0)
				{
					min = (current / 60000) * 60000;
				}
				while (current < min)
				{
					min -= 60000;
				}

				int t = min / 60000;
				if (!alphaIndexer.containsKey(t + " min"))
				{
					alphaIndexer.put(t + " min", i);
				}


			}
		}
	}

	/**
	 * mPos is the position kept by AbstractCursor. Reading before the first row or past the last
	 * row throws instead of returning a value.
	 */
	private String get(int column)
	{
		if (column < 0 || column >= columnNames.length)
		{
			throw new CursorIndexOutOfBoundsException("Requested column: " + column + ", # of columns: " + columnNames.length);
		}
		if (mPos < 0)
		{
			throw new CursorIndexOutOfBoundsException("Before first row.");
		}
		if (mPos >= values.size())
		{
			throw new CursorIndexOutOfBoundsException("After last row.");
		}

		String result = values.get(mPos)[column];

		return result;

	}

	/**
	 * The array is stored as passed, not copied, and only its length is checked.
	 */
	public void addRow(String[] columnValues)
	{
		final int count = columnValues.length;
		if (count != columnNames.length)
		{
			throw new IllegalArgumentException("columnNames.length = " + columnNames.length + ", columnValues.size() = " + count);
		}
		this.values.add(columnValues);

	}

	public int getColumnIndex(String columnName)
	{
		// A qualified name such as "t.bpm" is logged with a stack trace and reduced to "bpm"
		// before matching.
		int periodIndex = columnName.lastIndexOf('.');
		if (periodIndex != -1)
		{
			Exception e = new Exception();
			Log.e("TAG", "requesting column name with table name -- " + columnName, e);
			columnName = columnName.substring(periodIndex + 1);
		}

		String[] names = getColumnNames();
		int length = names.length;
		for (int i = 0; i < length; i++)
		{
			// Matching ignores case, and the first match wins.
			if (names[i].equalsIgnoreCase(columnName))
			{
				return i;
			}
		}
		return -1;
	}

	public int getColumnIndexOrThrow(String columnName)
	{
		int index = getColumnIndex(columnName);
		if (index < 0)
		{
			throw new IllegalArgumentException("column '" + columnName + "' does not exist");
		}
		return index;
	}

	public String[] getColumnNames()
	{
		return columnNames;
	}

	public int getCount()
	{
		return values.size();
	}

	/**
	 * This and the int, long and float getters return zero for text that does not parse.
	 */
	public double getDouble(int column)
	{
		String value = get(column);
		try
		{
			return Double.parseDouble(value);
		} catch (NumberFormatException e)
		{
			return 0d;
		}
	}

	public float getFloat(int column)
	{
		String value = get(column);
		try
		{
			return Float.parseFloat(value);
		} catch (NumberFormatException e)
		{
			return 0f;
		}
	}

	public int getInt(int column)
	{
		String value = get(column);
		try
		{
			return Integer.parseInt(value);
		} catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public long getLong(int column)
	{
		String value = get(column);
		try
		{
			return Long.parseLong(value);
		} catch (NumberFormatException e)
		{
			return 0L;
		}
	}

	/**
	 * An index outside the sections returns the row count, past the last row.
	 */
	public int getPositionForSection(int position)
	{
		if (position < 0 || position >= sections.length)
		{
			return getCount();
		}
		Integer i = alphaIndexer.get(sections[position]);
		return i;
	}

	/**
	 * Walks the sections in map order and returns the last one whose first row is at or before
	 * position. Example: with starts A:0, B:3, C:7, position 5 passes A and B, stops at C, and
	 * returns 1.
	 */
	public int getSectionForPosition(int position)
	{
		int index = 0;

		for (Map.Entry<String, Integer> entry : alphaIndexer.entrySet())
		{
			Integer a = entry.getValue();
			if (a > position)
			{
				return index - 1;
			}
			index++;
		}

		return index - 1;
	}

	public String[] getSections()
	{
		return sections;
	}

	public short getShort(int column)
	{
		String value = get(column);
		// This getter has no fallback, so non-numeric text throws NumberFormatException.
		return Short.parseShort(value);
	}

	public String getString(int column)
	{
		String value = get(column);
		return value;
	}

	public boolean isNull(int column)
	{
		String value = get(column);
		return (value == null);
	}


	@SuppressWarnings("unchecked")
	public void sortBy(String sortExpression)
	{
		// The expression is "column" or "column DESC", split on one space. Any word other than
		// exactly "DESC" sorts ascending.
		String[] s = sortExpression.split(" ");
		String order = null;
		if (s.length > 1)
			order = s[1].trim();
		String ColumnName = s[0];

		boolean ascendant = true;
		if (order != null && order.equals("DESC"))
			ascendant = false;

		final int columnIndex = this.getColumnIndexOrThrow(ColumnName);


		rowsComparator = this.new RowsComparator(columnIndex, ascendant);

		// The row comparator is always ascending, so descending order comes from reversing it
		// here.
		if (!ascendant)
			rowsComparator = Collections.reverseOrder(rowsComparator);

		Collections.sort(values, rowsComparator);

		if (ascendant)
			alphaIndexer = new TreeMap<>(CollectionUtils.alphaNumericComparator);
		else
			alphaIndexer = new TreeMap<>(Collections.reverseOrder(CollectionUtils.alphaNumericComparator));

		// Both lookups use getColumnIndexOrThrow, so the cursor's columns must include "bpm" and
		// "duration" for sortBy to complete.
		if (columnIndex == getColumnIndexOrThrow("bpm"))
		{
			constructBPMIndexer(ascendant, columnIndex);
		} else if (columnIndex == getColumnIndexOrThrow("duration"))
		{
			constructDurationIndexer(ascendant, columnIndex);
		} else
		{
			constructAlphaNumericIndexer(ascendant, columnIndex);
		}


		// The TreeMap's key order, which follows the sort direction, becomes the order of the
		// sections.
		Set<String> sectionsSet = this.alphaIndexer.keySet();
		sections = sectionsSet.toArray(new String[sectionsSet.size()]);

	}

	/**
	 * Compares two rows only by the chosen column, using the shared alphanumeric comparator.
	 */
	private class RowsComparator implements Comparator<String[]>
	{

		private int columnIndex;
		private boolean ascendant;

		public RowsComparator(int columnIndex, boolean ascendant)
		{
			this.columnIndex = columnIndex;
			this.ascendant = ascendant;
		}

		@Override
		public int compare(String[] lhs, String[] rhs)
		{
			String a = lhs[columnIndex];
			String b = rhs[columnIndex];
			int result = CollectionUtils.alphaNumericComparator.compare(a, b);
			return result;
		}
	}
}
