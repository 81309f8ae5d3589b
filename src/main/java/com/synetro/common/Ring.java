/*
 * Queues entries on a circular list that reuses its slots: add moves head to the next free slot,
 * splicing in the given entry only when head's successor is tail, and remove advances tail,
 * returning null once it reaches head.
 */
package com.synetro.common;

public class Ring {
    private static final String TAG = Ring.class.getSimpleName();
    private Entry tail;
    private Entry head;

    public static class Entry {
        private Entry next;
    }

    public Ring(Entry entry) {
        this.head = this.tail = entry;
        entry.next = entry;
    }

    public Entry add(Entry entry) {
        Entry next = head.next;
        if (head.next == tail) {
            head.next = entry;
            entry.next = next;
            head = entry;
        } else
            head = next;

        return head;
    }

    public Object remove() {
        if (tail == head)
            return null;

        tail = tail.next;
        return tail;
    }
}
