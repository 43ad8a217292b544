/*
 * Walks two cursors sorted ascending by a numeric id column in step, like a merge join, reporting
 * for each step whether the current id is only on the left, only on the right, or on both. next
 * first advances whichever cursors the previous result named and then compares the current rows.
 * hasNext uses that same last result to predict whether another step remains. The last result and
 * its validity flag are the state these methods share, and the caller must not move the cursors
 * while iterating.
 */
package com.evlevan.common.utils;

import android.database.Cursor;

import java.util.Iterator;

/**
 * This is a class that will compare two {@code Cursor}s that are sorted by identifier.
 */
public class CursorIdJoiner implements Iterator<CursorIdJoiner.Result>, Iterable<CursorIdJoiner.Result> {
	private Cursor mCursorLeft;
	private Cursor mCursorRight;
	private int mColumnIdLeft;
	private int mColumnIdRight;
	/**
	 * Result of the most recent next call. It is meaningful only while mCompareResultIsValid is
	 * true, and it tells incrementCursors which cursors to advance.
	 */
	private CursorIdJoiner.Result mCompareResult;
	private boolean mCompareResultIsValid;

	public enum Result {
		RIGHT, LEFT, BOTH
	}

	/**
	 * The constructor to CursorJoiner.
	 *
	 * @param cursorLeft The left Cursor to compare.
	 * @param cursorRight The right Cursor to compare.
	 * @param columnNames The indices of the columns to compare {@code from} the left and right
	 * tables. There should be 2 columns in the array, the first is the id column on the left table,
	 * the second is the id column on the right table.
	 */
	public CursorIdJoiner(Cursor cursorLeft, Cursor cursorRight, int[] columnNames) {
		if (columnNames.length != 2) {
			throw new IllegalArgumentException(
					"You must provide 2 columns to compare each Id in tables");
		}

		mCursorLeft = cursorLeft;
		mCursorRight = cursorRight;

		if (mCursorLeft != null) {
			// Put the left Cursor at "zero" so we can start calling next().
			mCursorLeft.moveToFirst();
		}

		if (mCursorRight != null) {
			// Put the right Cursor at "zero" so we can start calling next().
			mCursorRight.moveToFirst();
		}

		// No result yet, so the first next call compares the first rows without advancing.
		mCompareResultIsValid = false;

		mColumnIdLeft = columnNames[0];
		mColumnIdRight = columnNames[1];
	}

	/**
	 * Increment the cursors past the rows indicated in the most recent call to
	 * next().
	 */
	private void incrementCursors() {
		if (mCompareResultIsValid) {
			// Advancing is deferred to the following next call, so after next returns, the cursors
			// still point at the rows it described and the caller can read them.
			switch (mCompareResult) {
				case BOTH:
					mCursorLeft.moveToNext();
					mCursorRight.moveToNext();
					break;
				case LEFT:
					mCursorLeft.moveToNext();
					break;
				case RIGHT:
					mCursorRight.moveToNext();
					break;
			}
			mCompareResultIsValid = false;
		}
	}

	/**
	 * Compare two Longs stored from the left and right tables.
	 *
	 * @param idLeft the Long from the cursor that was passed in as the left cursor
	 * to the CursorIdJoiner constructor.
	 * @param idRight the Long from the cursor that was passed in as the right cursor
	 * to the CursorIdJoiner constructor.
	 * @return an int that indicates the sort order of the two ids. If it is less
	 * than 0 then idLeft comes before idRight, etc.
	 */
	protected int compareIds(long idLeft, long idRight) {
		if (idLeft == idRight) {
			return 0;
		} else {
			return idLeft < idRight ? -1 : 1;
		}
	}

	public boolean hasNext() {
		if (mCompareResultIsValid) {
			switch (mCompareResult) {
				case BOTH:
					// After BOTH, both cursors will move, so another step exists unless both are
					// already on their last row.
					return !mCursorLeft.isLast() || !mCursorRight.isLast();

				case LEFT:
					// After LEFT, only the left cursor will move, so the right one still counts
					// unless it is already past its end.
					return !mCursorLeft.isLast() || !mCursorRight.isAfterLast();

				case RIGHT:
					return !mCursorLeft.isAfterLast() || !mCursorRight.isLast();

				default:
					throw new IllegalStateException("bad value for mCompareResult, "
							+ mCompareResult);
			}
		} else {
			// Before any result exists, an empty cursor is already after its last row, so two
			// empty cursors yield no steps.
			return !mCursorLeft.isAfterLast() || !mCursorRight.isAfterLast();
		}
	}

	public Iterator<Result> iterator() {
		return this;
	}

	/**
	 * Returns whether the current ids match, are in the left only, or right only.
	 * Do not modify the cursor while you are using the iterator.
	 * {@inheritDoc}
	 */
	public CursorIdJoiner.Result next() {
		if (!hasNext()) {
			throw new IllegalStateException(
					"you must only call next() when hasNext() is true");
		}

		incrementCursors();

		boolean validLeft = !mCursorLeft.isBeforeFirst() && !mCursorLeft.isAfterLast();
		boolean validRight = !mCursorRight.isBeforeFirst() && !mCursorRight.isAfterLast();
		// Example: left ids 1,3 and right ids 3,4 yield LEFT (1), BOTH (3), RIGHT (4). Once one
		// side runs out, the remaining rows of the other side are reported alone.
		if (validLeft && validRight) {
			long leftId = mCursorLeft.getLong(mColumnIdLeft);
			long rightId = mCursorRight.getLong(mColumnIdRight);
			final int diff = compareIds(leftId, rightId);
			switch (diff) {
				case -1:
					mCompareResult = Result.LEFT;
					break;

				case 0:
					mCompareResult = Result.BOTH;
					break;

				case 1:
					mCompareResult = Result.RIGHT;
					break;
			}
		} else if (validLeft) {
			mCompareResult = Result.LEFT;
		} else {
			mCompareResult = Result.RIGHT;
		}

		mCompareResultIsValid = true;
		return mCompareResult;
	}

	public void remove() {
		throw new UnsupportedOperationException("not implemented");
	}
}
