/*
 * Presents a Nitrite cursor or a plain list as a sized, position-addressable and iterable
 * sequence. In cursor mode, elements are read lazily and each one is cached in mArray the first
 * time any iterator passes it. mIndex marks the last cached position, so get serves earlier
 * positions from the cache and later ones by advancing the shared mIterator. In list mode every
 * position counts as cached from the start.
 */
package com.evrevia.core.database;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dizitart.no2.exceptions.ErrorMessage;
import org.dizitart.no2.exceptions.InvalidOperationException;
import org.dizitart.no2.objects.Cursor;

public class AppCursor<T> implements Iterable<T> {
    private static final int INITIAL_MAX_CAPACITY = 100;

    private Cursor<T> mCursor;
    private final List<T> mArray;
    private final int mSize;
    private int mIndex = -1;
    private CursorPositionIterator mIterator;

    public AppCursor(Cursor<T> cursor) {
        // Capacity is capped at 100 so a large total count does not preallocate a large array; the
        // list grows as elements are cached.
        mArray = new ArrayList<>(Math.min(cursor.totalCount(), INITIAL_MAX_CAPACITY));
        mCursor = cursor;
        mSize = mCursor.totalCount();
        // Shared iterator that get advances for uncached positions, filling the cache as it goes.
        mIterator = iterator();
    }

    public AppCursor(List<T> array) {
        mArray = array;
        mSize = mArray.size();
        // Marking every position as cached keeps get on the mArray branch, so the null mIterator
        // is never used; an empty list gives mIndex -1 and get returns null.
        mIndex = mSize - 1;
    }

    /**
     * Negative positions fall into the first branch and fail in mArray.get; positions at or beyond
     * mSize return null.
     */
    public T get(int position) {
        if (position <= mIndex) {
            return mArray.get(position);
        } else if (position < mSize) {
            // Example: on a fresh cursor, get(2) reads and caches elements 0, 1 and 2, so a later
            // get(1) comes straight from mArray.
            return mIterator.get(position);
        }
        return null;
    }

    public ArrayList<T> getRange(int endPosition) {
        ArrayList<T> array = new ArrayList<>();

        for (int i = 0 ; i < Math.min(endPosition, mSize) ; i++) {
            array.add(get(i));
        }

        return array;
    }

    @Override
    public CursorPositionIterator iterator() {
        // Every call wraps a fresh source iterator, yet its next still writes newly reached
        // elements into the shared cache.
        return new CursorPositionIterator(mCursor != null ? mCursor.iterator() : mArray.iterator());
    }

    public int size() {
        return mSize;
    }

    /**
     * Reads a fresh cursor iterator instead of the cache and stops at the first null element.
     */
    public ArrayList<T> toList() {
        if (mCursor != null) {
            Iterator<T> it = mCursor.iterator();
            ArrayList<T> list = new ArrayList<>(size());

            while (it.hasNext()) {
                T elem = it.next();
                if (elem == null) break;
                list.add(elem);
            }
            return list;
        } else if (mArray != null) {
            return Lists.newArrayList(mArray);
        }
        return (ArrayList<T>) Collections.emptyList();
    }

    public class CursorPositionIterator implements java.util.Iterator<T> {
        private Iterator<T> iterator;
        private int mInternalIndex = -1;

        CursorPositionIterator(Iterator<T> iterator) {
            this.iterator = iterator;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        /**
         * Advances until this iterator's own count reaches position, returning null if the source
         * runs out first.
         */
        protected T get(int position) {
            while (hasNext()) {
                T element = next();

                if (position == mInternalIndex) {
                    return element;
                }
            }
            return null;
        }

        public T next() {
            T element = iterator.next();
            mInternalIndex++;

            // Locks the outer cursor so concurrent iterators append each position once, keeping
            // mArray.size() equal to mIndex + 1.
            synchronized (AppCursor.this) {
                if (mInternalIndex > mIndex) {
                    mArray.add(mInternalIndex, element);
                    mIndex = mInternalIndex;
                }
            }
            return element;
        }

        @Override
        public void remove() {
            throw new InvalidOperationException(ErrorMessage.OBJ_REMOVE_ON_OBJECT_ITERATOR_NOT_SUPPORTED);
        }
    }
}
