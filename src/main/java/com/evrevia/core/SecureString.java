package com.evrevia.core;

import com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.util.Arrays;

import javax.security.auth.Destroyable;

/**
 * A secure string implementation.
 *
 * Not only does this implementation not store sensitive data inside Strings, even temporarily,
 * but it also wipes itself from the memory when its clear()-function is called.
 */
public class SecureString implements CharSequence, Closeable, Destroyable {
    /**
     * Backing array. toCharArray() and the non-copying constructors share it with callers, so
     * clear() zeroes their array too.
     */
    private transient char[] value;
    private boolean mIsDestroyed = false;

    /**
     * Create a new secure string. Note that the source should be handled securely
     * and then wiped from memory immediately after.
     * @param value The source value the string should be wrapped around. Cannot
     *  be null.
     */
    public SecureString(char[] value) {
        if (value == null) {
            throw new IllegalArgumentException("Value must not be null");
        }

        // Wraps the caller's array without copying, so later writes or clear() on either side
        // affect both.
        this.value = value;
    }

    /**
     * Create a new secure string from a regular string.
     *
     * @param value The source string the secure string should be wrapped around. Cannot
     *  be null.
     */
    public SecureString(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Value must not be null");
        }

        this.value = value.toCharArray();
    }

    /**
     * Create a new secure string from a character array, optionally cloning the array.
     *
     * @param value The source value the secure string should be wrapped around. Cannot
     *  be null.
     * @param clone Whether to copy the array instead of wrapping it directly.
     */
    public SecureString(char[] value, boolean clone) {
        if (value == null) {
            throw new IllegalArgumentException("Value must not be null");
        }

        // With clone false this shares the array just like the single-argument array constructor.
        this.value = (clone) ? value.clone() : value;
    }

    /**
     * Check whether the securestring is empty
     *
     * @return Whether the value of the secure string is empty (length 0).
     */
    public boolean isEmpty() {
        return (value.length == 0);
    }

    /**
     * @see java.lang.CharSequence#length()
     */
    @Override
    public int length() {
        return value.length;
    }

    /**
     * @see java.lang.CharSequence#charAt(int)
     */
    @Override
    public char charAt(int index) {
        return value[index];
    }

    @VisibleForTesting
    char[] getRawValue() {
        return value;
    }

    /**
     * An equivalent of {@link String#split(String)}. The only difference is that
     * the SecureString is split into SecureStrings.
     *
     * @param split The character that delimits the words.
     * @return The string, split into SecureStrings.
     */
    public SecureString[] split(char split) {
        // Example: "a,,b," split on ',' gives ["a", "b"]. Repeated, leading or trailing delimiters
        // yield no empty words, and an empty string gives an empty array.
        int wordsCount = 0;

        int lastSplitIndex = -1;

        // First count the different words there are in the result.
        for (int i = 0; i < value.length; i++) {
            // The counting pass must use the same rule as the fill pass below, or the array ends
            // up too short or with null slots.
            if (value[i] == split) {
                if (lastSplitIndex < i-1) {
                    wordsCount++;
                }
                lastSplitIndex = i;
            }
        }

        // The last character isn't treated yet in the loop.
        if (lastSplitIndex < value.length-1) {
            wordsCount++;
        }

        // Create the result array, fill it.
        SecureString words[] = new SecureString[wordsCount];
        int wordIndex = 0;
        int  start = 0;
        lastSplitIndex = -1;

        for (int i = 0; i < value.length; i++) {
            if (value[i] == split) {
                // It could be that the string started with the split character.
                // We shouldn't count empty strings as words.
                if (lastSplitIndex < i-1) {
                    // This cast depends on subSequence always returning a SecureString.
                    words[wordIndex] = (SecureString)this.subSequence(start, i);
                    wordIndex++;
                }
                start = i+1;
                lastSplitIndex = i;
            }
        }

        // The last character isn't treated yet in the loop.
        if (wordIndex < wordsCount) {
            words[wordIndex] = (SecureString)this.subSequence(start, value.length);
        }

        return words;
    }

    /**
     * @see java.lang.CharSequence#subSequence(int, int)
     */
    @Override
    public CharSequence subSequence(int start, int end) {
        // Indices follow CharSequence: start inclusive, end exclusive, 0 <= start <= end <=
        // length.
        if (start < 0 || end < 0 || end > value.length || start > end) {
            throw new IndexOutOfBoundsException();
        }

        // The result is a fresh copy, so clearing it leaves this string intact.
        char[] sequence = new char[end-start];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = value[start+i];
        }

        return new SecureString(sequence);
    }

    /**
     * Appends the given characters to this secure string.
     */
    public void append(CharSequence concat) {
        // The new array is filled before clear(), which matters when concat is this string itself:
        // charAt would otherwise read zeros.
        char[] newString = new char[value.length + concat.length()];
        for (int i = 0; i < newString.length; i++) {
            newString[i] = (i < value.length)
                ? value[i]
                : concat.charAt(i - value.length);
        }

        // Clear old string from memory before setting the new one.
        // Then "open" the secure string again.
        this.clear();
        // clear() marks the string destroyed. Reset the flag because the string holds live data
        // again.
        this.mIsDestroyed = false;
        this.value = newString;
    }

    public boolean startsWith(CharSequence start) {
        if (start.length() > value.length) {
            return false;
        }

        for (int i = 0; i < start.length(); i++) {
            if (value[i] != start.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares the content of two CharSequences for their equality.
     */
    public boolean contentEquals(CharSequence text) {
        // Checking the length first keeps the loop inside both sequences.
        if (text.length() != value.length) {
            return false;
        }

        for (int i = 0; i < text.length(); i++) {
            if (value[i] != text.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    public boolean stringStartsWithSecureString(String s) {
        // Reversed direction from startsWith: true when s begins with this string's characters, so
        // an empty SecureString matches any s.
        if (s.length() < value.length) {
            return false;
        }

        for (int i = 0; i < value.length; i++) {
            if (value[i] != s.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Clones the contents of the SecureString to a completely new SecureString.
     * These two strings are then independent of each other.
     */
    public SecureString clone() {
        return new SecureString(value.clone());
    }

    /**
     * Clears the data from the memory. Note that this can be reversed with
     * append().
     */
    public void clear() {
        // Zeroes in place without shrinking, so length() and isEmpty() still report the old length
        // afterwards.
        Arrays.fill(value, (char)0x0);
        mIsDestroyed = true;
    }

    /**
     * @return The secure string's character array.
     */
    @Deprecated
    public char[] toCharArray() {
        // Returns the backing array itself, not a copy, so writes to it change this string.
        return value;
    }

    /**
     * This method can be used to transform the secure string to string value. Please note
     * that this method is marked as unsecure, because it cannot get rid of the sensitive
     * data on command. For the most part, you should never use this.
     *
     * @return String equivalent of the secure String.
     */
    public String toUnsecureString() {
        return String.valueOf(value);
    }

    /**
     * Clears the values of all secure strings in the array.
     */
    public static void clearAll(SecureString[] strings) {
        // Null elements are skipped. A null array or iterable throws NullPointerException.
        for (SecureString s : strings) {
            if (s != null) {
                s.clear();
            }
        }
    }

    public static void clearAll(Iterable<SecureString> strings) {
        for (SecureString s : strings) {
            if (s != null) {
                s.clear();
            }
        }
    }

    /**
     * Returns a character array filled with the character 0x0.
     */
    public static char[] getZeros(int length) {
        // A negative length throws NegativeArraySizeException.
        char[] value = new char[length];
        Arrays.fill(value, (char)0x0);
        return value;
    }

    @Override
    public void close() {
        this.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        // This also runs at garbage collection, so a wrapped caller array gets zeroed then even if
        // clear() was never called.
        super.finalize();
        this.clear();
    }

    @Override
    public void destroy(){
        this.clear();
    }

    @Override
    public boolean isDestroyed() {
        // Reflects only clear() calls since the last append(), which resets it to false.
        return this.mIsDestroyed;
    }
}
