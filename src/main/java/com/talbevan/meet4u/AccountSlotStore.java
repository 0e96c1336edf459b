/*
 * Stores, in SharedPreferences, the distinct days each numbered slot was used, plus the current
 * slot number under "succeeded". Each slot id is its own key whose value is day numbers joined by
 * "/". Call loadCurrentSlot first, because isCurrentSlot and nextFreeSlot compare against the
 * cached currentSlot, which starts at 0.
 */
package com.talbevan.meet4u;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccountSlotStore {

    private final SharedPreferences prefs;
    private int currentSlot;

    public AccountSlotStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Scans ids from `from` up to 99 and returns the first with fewer than three days, or 0 if all
     * are full.
     */
    private int findFreeIdFrom(int from) {
        for (int id = from; id < 100; id++) {
            Set<String> slot = readSlot(Integer.toString(id));
            if (slot == null || slot.size() < 3) {
                // found a free slot
                return id;
            }
        }
        return 0;
    }

    /**
     * Same scan but never returns exclude: with exclude 5, a free slot 5 is skipped and 6 may come
     * back.
     */
    private int findFreeIdExcluding(int from, int exclude) {
        for (int id = from; id < 100; id++) {
            if (id != exclude) {
                Set<String> slot = readSlot(Integer.toString(id));
                if (slot == null || slot.size() < 3) {
                    // found a free slot
                    return id;
                }
            }
        }
        return 0;
    }

    private Set<String> readSlot(String id) {
        Set<String> result = new HashSet<String>();

        String slotString = prefs.getString(id, null);
        if (slotString != null) {
            Collections.addAll(result, slotString.split("/"));
        }

        return result;
    }

    /**
     * Joins days with "/" and trims the trailing separator, giving e.g. "19000/19001" in set
     * order. Only stages the value; the caller commits.
     */
    private void writeSlot(SharedPreferences.Editor editor, String id, Set<String> slot) {
        StringBuilder sb = new StringBuilder();

        if (slot.size() > 0) {
            for (String day : slot) {
                sb.append(day).append("/");
            }
            sb.setLength(sb.length() - 1);
        }

        editor.putString(id, sb.toString());
    }

    /**
     * A slot is full once it was used on three distinct days.
     */
    public boolean isSlotFull(int id) {
        return readSlot(Integer.toString(id)).size() >= 3;
    }

    public boolean isCurrentSlot(int id) {
        return id == currentSlot;
    }

    public int loadCurrentSlot() {
        currentSlot = prefs.getInt("succeeded", 1);
        return currentSlot;
    }

    public int nextFreeSlot(int prev) {
        // Leaving the current slot restarts the scan at 1 so lower slots are reused. From any
        // other slot it continues upward, e.g. prev 7 searches from 8.
        if (prev == currentSlot) {
            return findFreeIdExcluding(1, prev);
        } else {
            return findFreeIdFrom(prev + 1);
        }
    }

    public void setCurrentSlot(int slot) {
        String id = Integer.toString(slot);
        SharedPreferences.Editor editor = prefs.edit();
        // Choosing a slot discards its stored days, so its count starts over.
        editor.remove(id);
        editor.putInt("succeeded", slot);
        editor.commit();
        currentSlot = slot;
    }

    public void markUsedToday(int slot) {
        String id = Integer.toString(slot);

        Set<String> dates = readSlot(id);

        // days since the epoch
        String day = Long.toString(System.currentTimeMillis()/(24*3600*1000L));
        dates.add(day);

        SharedPreferences.Editor editor = prefs.edit();
        writeSlot(editor, id, dates);
        editor.commit();
    }
}
