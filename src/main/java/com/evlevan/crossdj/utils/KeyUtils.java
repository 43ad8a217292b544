package com.evlevan.crossdj.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Harmonic keys in Camelot notation; the collection stores a key as its index in CamelotKeys. */
public class KeyUtils {

    public static final List<String> CamelotKeys = Collections.unmodifiableList(Arrays.asList(
            "1A", "1B", "2A", "2B", "3A", "3B", "4A", "4B", "5A", "5B", "6A", "6B",
            "7A", "7B", "8A", "8B", "9A", "9B", "10A", "10B", "11A", "11B", "12A", "12B"));

    public static String getKeyFromIndex(int index) {
        if (index < 0 || index >= CamelotKeys.size()) {
            return "";
        }
        return CamelotKeys.get(index);
    }
}
