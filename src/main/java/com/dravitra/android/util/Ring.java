/*
 * Keeps members in an ArrayList with a current index. Every move goes through jumpTo, which
 * reports the old and new current member to onChange and only then updates the index.
 */
package com.dravitra.android.util;

import java.util.ArrayList;

/**
 * An ordered ring of members, one of them current (the first until a move). Every move calls
 * onChange before the current member changes; stepping wraps around at both ends.
 */
public abstract class Ring<T> {

    private final ArrayList<T> mMembers = new ArrayList<T>();
    private int mPosition = 0;

    protected abstract void onChange(T pCurrent, T pNext);

    public void add(T pMember) {
        mMembers.add(pMember);
    }

    public int size() {
        return mMembers.size();
    }

    public T getCurrent() {
        return mMembers.get(mPosition);
    }

    public void jumpTo(int pPosition) {
        // Both arguments are evaluated first, so a bad position throws before onChange and leaves
        // the ring unchanged.
        onChange(getCurrent(), mMembers.get(pPosition));
        mPosition = pPosition;
    }

    public void stepForward() {
        jumpTo((mPosition + 1) % size());
    }

    public void stepBackward() {
        // Adding size keeps the operand non-negative: from position 0 of 3 this gives (0+3-1)%3 =
        // 2.
        jumpTo((mPosition + size() - 1) % size());
    }
}
