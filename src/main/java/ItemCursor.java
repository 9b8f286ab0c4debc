import javax.microedition.lcdui.Graphics;

/**
 * Steps through the items of one group in an ItemList, showing each item for a number of ticks
 * taken from counts or from the source.
 */
public final class ItemCursor {
    /** previous position */
    int lastPosition;
    /** set when the end was passed and the cursor does not loop */
    boolean ended;
    /** set when the cursor looped back to the last item */
    boolean reachedEnd;

    /** source array of items */
    ItemList source;
    /** index of the item group in the source */
    int itemIndex;
    /** position in current item group */
    int position;

    /** position to continue from after the end; negative stops the cursor */
    public int limit;
    /** number of ticks the current item has been shown */
    private int repeatCount;

    /** steps backwards through the items when set */
    private boolean reverse;

    /** number of items considered by callers */
    public int count;
    /**
     * alternative number of ticks for each item; overrides the counts supplied by
     * the source
     */
    int[] counts;
    /** ignore the count/step value for the current item */
    boolean fixedPosition;

    public ItemCursor(ItemList source, int index, int limit) {
        reset(source, index, limit, false);
    }

    public final void reset(ItemList source, int index, int limit) {
        reset(source, index, limit, false);
    }

    /**
     * Reinitializes the cursor for the given item group.
     */
    public final void reset(final ItemList source, final int index, final int limit, final boolean reverse) {
        this.source = source;
        this.limit = limit;
        this.repeatCount = 0;
        this.itemIndex = index;
        this.reverse = reverse;
        this.fixedPosition = false;

        // A reverse cursor starts at the last item of the group.
        this.position = reverse ? (this.source.sizeOf(itemIndex) - 1) : 0;

        // A limit of -2 is a marker meaning "loop back to the group's last item".
        if (this.limit == -2) {
            // cycle through entire group
            this.limit = this.source.sizeOf(itemIndex) - 1;
        }

        this.reachedEnd = false;
        this.ended = false;
        this.lastPosition = this.position;
    }

    /** look ahead at the next immediate item without advancing */
    public final int peek() {
        // A step with no Graphics only advances. Position, repeat count, last position and the end
        // flags are restored so the next step sees the same item.
        int p = position, r = repeatCount, l = lastPosition;
        boolean w = ended, e = reachedEnd;
        int i = step(null, 0, 0);
        position = p;
        repeatCount = r;
        lastPosition = l;
        ended = w;
        reachedEnd = e;
        return i;
    }

    /** draw current item, then advance cursor */
    public final int advance(int x, int y) {
        return step(GameCanvas.graphics, x, y);
    }

    /**
     * Steps the cursor and optionally draws the current item.
     * - fixed position: return same position every time
     */
    public final int step(Graphics g, int x, int y) {
        int repeat = 0;

        if (fixedPosition) {
            repeat = 1;
        } else {
            // 1 or -1 here, varies nature of sequence
            int mult = reverse ? -1 : 1;

            // skip zero-count items
            while (counts != null && position >= 0 && position < counts.length) {
                // A zero count means the item is skipped entirely.
                if ((repeat = counts[position]) != 0) {
                    break;
                }
                position += mult;
                repeatCount = 0;
            }

            // no override count for this position: ask the source
            if (counts == null || position >= counts.length) {
                // Positions past the end of the override array fall back to the source's counts.
                repeat = source.countAt(itemIndex, position);
            }
        }

        // draw the item first before the new parameters are computed
        if (g != null) {
            // While the position is fixed, the item drawn is the one last shown, not the current
            // position.
            source.drawItem(g, itemIndex, fixedPosition ? lastPosition : position, x, y);
        }

        if (fixedPosition)
            return position; // do not advance position

        lastPosition = position;

        // A repeat of 0 or 1 advances on every tick.
        if (++repeatCount >= repeat) {
            // reset repeat count, advance position
            do {
                position += reverse ? -1 : 1;
                repeatCount = 0;
                // skip items with 0 frames
            } while (counts != null && position >= 0 && position < counts.length && counts[position] == 0);
        }

        int gsize = source.sizeOf(itemIndex);

        // too far right or left?
        if (!reverse && position >= gsize || reverse && position < 0) {
            repeatCount = 0;
            // A negative limit ends the sequence, and -1 tells the caller it has ended.
            if (limit < 0) {
                // end of animation
                position += reverse ? 1 : -1; // will cause it to freeze on the last valid item
                ended = true;
                return -1;
            }

            // Otherwise the cursor continues from limit. Landing on the last item marks
            // reachedEnd.
            position = limit;
            if (limit == gsize - 1) {
                reachedEnd = true;
            }
        }

        return position;
    }

    /** restart cursor */
    public final void seek(int position, boolean skip) {
        repeatCount = 0;
        reachedEnd = false;
        ended = false;

        // With skip, position counts steps from the start, so repeats and zero-count items are
        // honored along the way.
        if (skip) {
            this.position = 0;
            if (reverse) {
                this.position = source.sizeOf(itemIndex) - 1; // start at the end
            }

            // step through the non-skipped cycles
            for (int i = 0; i < position; i++) {
                step(null, 0, 0);
            }
        } else {
            // Without skip, -1 selects the group's last item.
            if (position == -1) {
                this.position = source.sizeOf(itemIndex) - 1;
            } else
                this.position = position;
        }

        lastPosition = this.position;
    }

    /** gets total number of ticks up to and including the specified item, accounting for counts */
    public final int sumBefore(int index) {
        int sum = 0;
        int size = source.sizeOf(itemIndex);

        // An index past the group gives -1.
        if (index >= size)
            return -1;

        // include the item itself; -1 means the whole group
        int lim = index + 1;
        // With counts {2,0,3}, sumBefore(2) is 5 and sumBefore(-1) is also 5.
        if (index == -1) {
            lim = size;
        }

        for (int i = 0; i < lim; i++) {
            if (counts != null && i < counts.length) {
                sum += counts[i];
            } else {
                sum += source.countAt(itemIndex, i);
            }
        }

        return sum;
    }
}
