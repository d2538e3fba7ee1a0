/*
 * Pairs an order value with a priority and sorts by priority alone, highest first.
 */
package com.fenverio.endoscope.bean;

import android.support.annotation.NonNull;

public class RankedItem implements Comparable {
    public int order;
    public int priority;

    public RankedItem(int order, int priority) {
        this.order = order;
        this.priority = priority;
    }

    /**
     * The cast means any argument that is not a RankedItem throws ClassCastException; priority 5
     * against 2 returns -1, so 5 sorts first.
     */
    @Override
    public int compareTo(@NonNull Object obj) {
        RankedItem other = (RankedItem) obj;
        if (this.priority > other.priority) {
            return -1;
        } else if (this.priority < other.priority) {
            return 1;
        }
        return 0;
    }
}
