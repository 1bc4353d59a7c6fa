/*
 * Callback contract that hands a received ref string to its listener.
 */
package com.caldemex.utils;

public interface CommonRef {
    interface RefListener {
        void onRefReceived(String ref);
    }
}
