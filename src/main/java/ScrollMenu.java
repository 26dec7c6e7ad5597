/*
 * Vertical menu of MenuItems shown in a viewport, either as one continuous scrolled list or as
 * pages split to fit the height. layout must run before paint or handleInput, since it builds
 * pageBounds, the view rectangle and totalLength. Each frame, handleInput reads
 * GameController.pendingInput to move focus, turn pages or choose, and paint draws the visible
 * items, eases scrolling toward the focused item and turns taps into a fire action. A static cache
 * keyed by the label set restores the last focused index when the same menu is built again.
 */
import com.herocraft.sdk.android.fq;

class ScrollMenu {

    MenuItem[] items;

    /**
     * A negative value means nothing has focus; the arrow keys then fling the list instead of
     * moving focus.
     */
    int focusIndex;

    int itemSpacing;

    boolean showSelection = true;

    int viewX, viewY, viewWidth, viewHeight;

    /**
     * Whether the list can scroll no further up or down; in paged mode, whether this is the first
     * or last page.
     */
    boolean atStart = true, atEnd = true;
    /**
     * When set, paint stores each drawn item's top in itemPositions and the drawn index range in
     * firstVisible and lastVisible.
     */
    boolean recordPositions;
    int firstVisible, lastVisible;
    short[] itemPositions;

    boolean paged;
    int pageIndex;
    /**
     * Holds the first index of each page plus a final items.length, so page p spans pageBounds[p]
     * to pageBounds[p + 1] - 1, and there are pageBounds.length - 1 pages.
     */
    private byte[] pageBounds;

    /**
     * Summed height of the visible items plus the spacing between them, set by layout.
     */
    int totalLength;
    /**
     * While true, paint scrolls to keep the focused item in view; dragging turns it off and moving
     * focus turns it back on.
     */
    private boolean snapToItem = true;
    int markerColor;
    /**
     * Kept between viewHeight - totalLength and 0; scrollVelocity is the per-frame fling speed.
     */
    private int scrollOffset;
    private int scrollVelocity;
    // frames since an item was chosen, -1 while idle
    private int selectedAction = -1;
    /**
     * Set by any input; the chosen-item progress bar only shows once it is set.
     */
    private boolean moved;

    // (hash of item labels, last focused index) pairs
    private static int[] indexCache = new int[0];
    /**
     * Page that clampPage uses while it is non-negative and music has started; turning a page by
     * hand resets it to -1.
     */
    public static int forcedIndex = -1;

    /**
     * Restores the focus remembered for this label set, or 0, and resets the fade level.
     */
    ScrollMenu(MenuItem[] items) {
        this.items = items;
        focusIndex = recallIndex(items);
        beginScroll();
    }

    /**
     * Sums label hash codes, so order does not matter and menus with equal sums share a cache
     * entry; null labels add nothing.
     */
    private static int hashItems(MenuItem[] items) {
        int hash = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].text != null) {
                hash += items[i].text.hashCode();
            }
        }
        return hash;
    }

    /**
     * Updates the pair for this label set, or appends a new pair by growing the array by two.
     */
    private static void rememberIndex(MenuItem[] items, int index) {
        int hash = hashItems(items);
        if (indexCache != null) {
            for (int i = 0; i < indexCache.length; i += 2) {
                if (indexCache[i] == hash) {
                    indexCache[i + 1] = index;
                    return;
                }
            }
        }
        indexCache = CommonUtils.resizeInts(indexCache, indexCache.length + 2);
        indexCache[indexCache.length - 2] = hash;
        indexCache[indexCache.length - 1] = index;
    }

    /**
     * Falls back to 0 when no pair matches or the stored index is beyond this menu's length.
     */
    private static int recallIndex(MenuItem[] items) {
        if (indexCache != null) {
            int hash = hashItems(items);
            for (int i = 0; i < indexCache.length; i += 2) {
                if (indexCache[i] == hash) {
                    int index = indexCache[i + 1];
                    if (index < items.length) {
                        return index;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Keeps pageIndex within the pages and the focus inside the current page, e.g. bounds {0,4,7}
     * on page 1 clamp focus to 4..6; a negative focus stays negative.
     */
    private void clampPage() {
        if (paged) {
            pageIndex = CommonUtils.clamp(pageIndex, 0, pageBounds.length - 2);
            if (forcedIndex >= 0 && GameController.musicStarted) {
                pageIndex = forcedIndex;
            }
            if (focusIndex >= 0) {
                focusIndex = CommonUtils.clamp(focusIndex, pageBounds[pageIndex], pageBounds[pageIndex + 1] - 1);
            }
            atStart = pageIndex == 0;
            atEnd = pageIndex >= pageBounds.length - 2;
        }
    }

    // returns the index of the first item of the page that follows the one starting at start
    private int findPageStart(MenuItem[] items, int start, int maxHeight) {
        // pos starts at -itemSpacing so spacing counts only between items. An item can end the
        // page only if it fits and is not fixed: with spacing 4, heights 20 and maxHeight 50,
        // positions 20 and 44 fit but 68 does not, so the next page starts at 2.
        int pos = -itemSpacing;
        int ret = start;
        for (int i = start; i < items.length; i++) {
            if (!items[i].hidden) {
                pos += itemSpacing + items[i].height;
                if (pos <= maxHeight && !items[i].fixed) {
                    ret = i + 1;
                }
                if (pos >= maxHeight) {
                    break;
                }
            }
        }
        // A page always advances by at least one item, even one taller than maxHeight, so the loop
        // in layout ends.
        return ret == start ? start + 1 : ret;
    }

    void beginScroll() {
        GameController.menuFade.level = 1024;
    }

    void endScroll() {
        GameController.menuFade.level = 0;
    }

    void setItemSelected(int index, boolean selected) {
        items[index].selected = selected;
    }

    /**
     * Gives every item the width, sums the heights, splits into pages when paged, then centers a
     * short list: height 200 with totalLength 120 moves y down 40 and shrinks the view to 120.
     */
    void layout(int x, int y, int width, int height) {
        totalLength = -itemSpacing;
        for (int i = 0; i < items.length; i++) {
            MenuItem item = items[i];
            item.setAvailableWidth(width);
            if (!item.hidden) {
                totalLength += itemSpacing + item.height;
            }
        }
        if (paged) {
            // Room for twice the item count, trimmed afterward to the bounds actually found;
            // indices are stored as bytes.
            pageBounds = new byte[items.length << 1];
            int count = 1;
            pageBounds[0] = 0;
            int next = 0;
            while (next < items.length) {
                next = findPageStart(items, next, height);
                pageBounds[count++] = (byte) next;
            }
            pageBounds = CommonUtils.resizeBytes(pageBounds, count);
            clampPage();
        }
        if (totalLength < height) {
            y += (height - totalLength) >> 1;
            height = totalLength;
        }
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        if (recordPositions) {
            itemPositions = new short[items.length];
        }
    }

    /**
     * Searches at most |delta| steps in delta's direction for the first item that is neither
     * hidden nor selected, and leaves focus unchanged if none turns up before the limit or the
     * list end; so moveFocus(50) reaches the next eligible item within 50, not the item 50 ahead.
     */
    private void moveFocus(int delta) {
        if (focusIndex >= 0) {
            int i = focusIndex;
            int lastDelta = delta > 0 ? 1 : -1;
            do {
                if (delta == 0) {
                    return;
                }
                i += lastDelta;
                delta -= lastDelta;
                if (i < 0 || i >= items.length) {
                    return;
                }
            } while (items[i].hidden || items[i].selected);
            focusIndex = i;
            if (!paged) {
                snapToItem = true;
                return;
            }
            // In paged mode, picks the page whose range holds the new focus.
            for (int j = 0; j < pageBounds.length; j++) {
                if (focusIndex < pageBounds[j]) {
                    pageIndex = j - 1;
                    return;
                }
            }
        } else {
            // With no focus the list is flung 32 per step against the step's sign, clamped to a
            // sixth of the view: with viewHeight 300, delta 1 gives -32 and delta 50 gives -50.
            scrollVelocity = -delta << 5;
            scrollVelocity = CommonUtils.clamp(scrollVelocity, -(viewHeight/6), viewHeight/6);
        }
    }

    /**
     * Draws the visible items of the list or of the current page, each top advancing by item
     * height plus spacing. In paged mode the page is centered and scrollOffset is not used. Any
     * change to the offset resets the press state, so a scroll is not taken as a tap.
     */
    void paint(fq g) {
        int oldOffset = scrollOffset;
        int start = 0, end = items.length;
        int totalHeight;
        int startY = viewY + scrollOffset;
        if (paged) {
            start = pageBounds[pageIndex];
            end = pageBounds[pageIndex + 1];
            totalHeight = -itemSpacing;
            for (int i = start; i < end; i++) {
                if (!items[i].hidden) {
                    totalHeight += itemSpacing + items[i].height;
                }
            }
            startY = viewY + ((viewHeight - totalHeight) >> 1);
        }
        if (recordPositions) {
            firstVisible = start;
            lastVisible = end;
        }
        int pos = startY;
        for (int i = start; i < end; i++) {
            MenuItem item = items[i];
            if (!item.hidden) {
                if (recordPositions) {
                    itemPositions[i] = (short) pos;
                }
                int itemHeight = item.height;
                // The focused item is eased into view: one taller than the view is aligned to the
                // top, otherwise the edge it crosses is matched, e.g. an item starting 20 above
                // the view gives shift 20.
                if (i == focusIndex && snapToItem) {
                    int shift = 0;
                    if (itemHeight >= viewHeight) {
                        shift = viewY - pos;
                    } else {
                        if (pos < viewY) {
                            shift = viewY - pos;
                        }
                        if (pos + itemHeight > viewY + viewHeight) {
                            shift = viewY + viewHeight - (pos + itemHeight);
                        }
                    }
                    if (shift != 0) {
                        scrollOffset = CommonUtils.easeTowards(scrollOffset, scrollOffset + shift, 60);
                        GameController.resetPressState();
                    }
                }
                if (pos + itemHeight >= viewY && pos <= viewY + viewHeight) {
                    // Items straddling a view edge get g.a with the view rectangle before drawing
                    // and with the full screen after; fully visible items skip both calls.
                    boolean noclip = pos >= viewY && pos + itemHeight <= viewY + viewHeight;
                    if (!noclip) {
                        g.a(viewX, viewY, viewWidth, viewHeight);
                    }
                    // Progress bar under the chosen item while the selection countdown runs.
                    if (moved && i == focusIndex && selectedAction >= 0) {
                        int margin = viewWidth >> 4;
                        EffectPool.drawProgressBar(
                                g, viewX + margin, pos + itemHeight, viewWidth - margin - margin, selectedAction, 15);
                    }
                    // A tap counts only inside both the item and the view, on an unselected item
                    // while the menu has focus; clearing touchConsumed means only one item takes
                    // it.
                    if (GameController.touchConsumed
                            && SpriteSheet.inBounds(viewX, pos, viewWidth, itemHeight)
                            && SpriteSheet.inBounds(viewX, viewY, viewWidth, viewHeight)
                            && !item.selected
                            && focusIndex >= 0) {
                        GameController.touchConsumed = false;
                        focusIndex = i;
                        GameController.pendingAction = 16;
                        GameController.resetPressState();
                    }
                    // Separator below every item but the last, drawn only with non-zero spacing
                    // and a non-negative markerColor.
                    if (itemSpacing != 0 && markerColor >= 0 && i != items.length - 1) {
                        g.a(markerColor);
                        int margin = viewWidth >> 4;
                        g.c(viewX + margin, pos + itemHeight, viewWidth - margin - margin, itemSpacing);
                    }
                    item.draw(g, viewX, pos, viewWidth);
                    if (showSelection && item.selected) {
                        GameController.commonSprites.drawTiled(g, 0, viewX, pos, viewWidth, itemHeight, 0);
                    }
                    if (!noclip) {
                        g.a(0, 0, GameController.screenWidth, GameController.screenHeight);
                    }
                }
                pos += itemSpacing + itemHeight;
            }
        }
        // Scrolling applies only when the content exceeds the view by more than 15. A drag adds
        // this frame's dragDeltaY, zeroes it so it is not added twice and keeps it as velocity;
        // after release the velocity eases to 0.
        if (!paged && totalLength > viewHeight + 15) {
            int dragSpeed = InputHandler.stylusHeld ? InputHandler.dragDeltaY : scrollVelocity;
            if (InputHandler.stylusHeld) {
                scrollOffset += dragSpeed;
                scrollVelocity = dragSpeed;
                InputHandler.dragDeltaY = 0;
                snapToItem = false;
            } else {
                if (scrollVelocity != 0) {
                    scrollOffset += dragSpeed;
                    scrollVelocity = CommonUtils.easeTowards(scrollVelocity, 0, 30);
                    GameController.resetPressState();
                }
            }
            // With view 300 and content 500 the offset stays within -200..0; atStart and atEnd
            // allow 4 of slack.
            scrollOffset = CommonUtils.clamp(scrollOffset, viewHeight - totalLength, 0);
            atStart = scrollOffset > -4;
            atEnd = scrollOffset < viewHeight - totalLength + 4;
        }
        if (oldOffset != scrollOffset) {
            GameController.resetPressState();
        }
    }

    // Sizes the menu to its widest label and centers it on screen.
    void centerLayout() {
        int textWidth = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i].text != null) {
                textWidth = Math.max(textWidth, items[i].font.stringWidth(items[i].text));
            }
        }
        int buttonsWidth = GameController.textWidth * items.length;
        textWidth += GameController.textWidth;
        buttonsWidth += GameController.textWidth;
        // Width is the widest label plus textWidth, clamped between a third and seven eighths of
        // the screen: screen 480, label 200 and textWidth 20 give 220 and viewX 130.
        int width = CommonUtils.clamp(textWidth, GameController.screenWidth / 3, GameController.screenWidth - (GameController.screenWidth >> 3));
        // Height is seven eighths of the screen, centered vertically.
        int height = GameController.screenHeight - (GameController.screenHeight >> 3);
        viewX = (GameController.screenWidth - width) >> 1;
        viewY = (GameController.screenHeight - height) >> 1;
        layout(viewX, viewY, width, height);
    }

    /**
     * Returns -1 while nothing is decided, -2 when code 64 backs out, or the focused index once a
     * choice finishes. A choice starts a countdown in selectedAction during which input is
     * ignored, and the index is remembered for the next build of this menu.
     */
    int handleInput() {
        if (selectedAction < 0) {
            boolean repeated = GameController.moveTouchPoint(GameController.menuFade, 30, 30, 40, 40, 8, 8);
            if (repeated) {
                GameController.resetPressState();
            }
            if (paged) {
                // In paged mode codes 4 and 8 turn the page and drop forcedIndex; in list mode
                // they search up to 50 items.
                switch (GameController.pendingInput) {
                    case 4:
                        pageIndex--;
                        forcedIndex = -1;
                        break;
                    case 8:
                        pageIndex++;
                        forcedIndex = -1;
                        break;
                }
                if (GameController.pendingInput != 0) {
                    clampPage();
                }
            } else {
                switch (GameController.pendingInput) {
                    case 4:
                        moveFocus(-50);
                        moved = true;
                        break;
                    case 8:
                        moveFocus(50);
                        moved = true;
                        break;
                }
            }
            switch (GameController.pendingInput) {
                case 1:
                    moveFocus(-1);
                    moved = true;
                    break;
                case 2:
                    moveFocus(1);
                    moved = true;
                    break;
                case 16:
                case 32:
                    // Only labeled items can be chosen, and only while something has focus.
                    if (focusIndex >= 0 && items[focusIndex].text != null) {
                        rememberIndex(items, focusIndex);
                        selectedAction = 0;
                        if (GameController.onlineHorizontal && GameController.currentState == GameController.STATE_OPTIONS) {
                            GameController.playSound("select");
                        }
                    }
                    break;
                case 64:
                    if (focusIndex >= 0) {
                        rememberIndex(items, focusIndex);
                        return -2;
                    }
                    break;
            }
        } else {
            GameController.resetPressState();
            moved = true;
            selectedAction++;
            if (selectedAction > 20) {
                selectedAction = -1;
                return focusIndex;
            }
            // Frames 11 to 20 each lower the fade by 100, 1000 in all, before the index is
            // returned.
            if (selectedAction > 10) {
                GameController.menuFade.level -= 100;
            }
        }
        return -1;
    }
}
