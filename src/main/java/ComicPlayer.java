/*
 * Plays a scripted comic one page at a time. start finds a page opcode in the static byte script
 * and runs step until a wait opcode, and each later input code 16 seen by isDone resumes it to the
 * next wait. Opcodes load the page's sprite sheet and its per-panel arrays, show or hide panels,
 * set bubbles and foreground layers, build a speech box (actor) and choose the panel the view
 * moves to. render paints everything at the current scroll offset and eases that offset toward the
 * target that centerView sets. Opcode 9 or the end of the script hands control back through
 * GameController.setState(1).
 */
import com.herocraft.sdk.android.fq;

import java.util.Vector;

public class ComicPlayer {
    private int pageWidth;
    private int pageHeight;
    private SpriteSheet pageSprite;
    /**
     * Per-panel flags indexed by sequence number on the current page sheet; loadPage reallocates
     * all four arrays at that page's sequence count, so script operands must stay below it.
     */
    private boolean[] shown;
    private boolean[] bubbleVisible;
    private boolean[] foreground;
    private byte[] bubbleFrame;
    /**
     * Panel the view is centred on, or -1 for none; render skips the tiled overlay on this one
     * panel.
     */
    private int lastPanel;
    /**
     * Scroll offset added to every page coordinate when drawing; render moves it toward
     * targetX/targetY a step each frame.
     */
    private int viewX;
    private int viewY;
    private int targetX;
    private int targetY;
    /**
     * Speech box built by opcode 4. Its viewX/viewY are page coordinates, shifted to screen only
     * inside render. It is null between a resume in isDone and the next opcode 4.
     */
    private ScrollMenu actor;
    /**
     * Bit flags taken from the frame's extra bounds for the panel behind the box; 0 means render
     * paints no panel.
     */
    private int actorFlags;
    private SpriteSheet bubbleSprite;
    /**
     * Index into script of the next byte to read; Integer.MAX_VALUE after opcode 9 marks the end.
     */
    private int pc;
    /**
     * Set by start when the screen is at least 1200 pixels wide: the page then keeps scale 1024
     * and centerView frames the whole page instead of one panel.
     */
    private boolean useFullScale = true;
    /**
     * Set when a page loads, so the next centerView jumps straight to its target instead of
     * easing.
     */
    private boolean pendingView;
    /**
     * Tables filled by addName and addText while script is initialised; static fields initialise
     * in textual order, so these must stay declared above script or the initialiser would find
     * them null.
     */
    private static Vector names = new Vector();
    private static Vector texts = new Vector();
    /**
     * Controls the continue prompt in render; nothing in this class sets it back to true once a
     * touch clears it.
     */
    public static boolean running = true;
    /**
     * Comic script: opcodes followed by their operands.
     */
    private static final byte[] script = new byte[]{(byte) 0x7F, 1, 6, 0, 0, 6, 3, 1, 6, 7, 1, 8, 0, 3, addText("come_in"), 0, 2, 1, 4, 1, addName("aElliot1"), 0, 2, 2, 4, 0,
            addName("aIntern1"), 0, 4, 1, addName("aElliot2"), 0, 4, 0, addName("aIntern2"), 0, 8, 3, 2, 4, 2, 5, 2, 6, 0, 4, 4, addName("aElliot3"), 0, 4, 3, addName("aIntern3"), 0, 8, 7, 2, 8, 4, 8, addName("aElliot4"), 0, 1, 8, 3,
            addText("come_out"), 0, 9, (byte) 0x7F, 2, 6, 0, 0, 6, 4, 0, 6, 8, 0, 6, 12, 1, 6, 14, 1, 8, 0, 2, 2, 0, 2, 1, 2, 3, 0, 8, 4, 2, 6, 2, 5, 2, 7, 4, 5, addName("bTurk1"), 0, 4, 5,
            addName("bTurk2"), 0, 8, 8, 0, 7, 9, 2, 9, 4, 9, addName("bBoom1"), 0, 1, 9, 7, 10, 2, 10, 4, 10, addName("bBoom2"), 0, 1, 10, 7, 11, 2, 11, 4, 11, addName("bBoom3"), 0, 1, 11, 8, 12, 2, 13, 0, 4, 13,
            addName("bTurk3"), 0, 4, 12, addName("bintern1"), 0, 8, 14, 2, 16, 2, 15, 4, 14, addName("bintern2"), 0, 9, (byte) 0x7F, 3, 6, 0, 0, 6, 3, 0, 6, 4, 0, 6, 5, 1, 6, 6, 1, 6, 7, 1, 6, 8, 1, 6, 9, 1, 6, 10, 2, 6,
            11, 2, 6, 12, 2, 6, 13, 2, 6, 17, 2, 8, 0, 0, 2, 1, 0, 2, 2, 4, 2, addName("cJD1"), 0, 8, 3, 4, 3, addName("cCarla1"), 0, 8, 4, 0, 4, 4, addName("cJD2"), 0, 8, 5, 0,
            4, 5, addName("cElliot1"), 0, 8, 6, 0, 4, 6, addName("cElliot2"), 0, 8, 7, 0, 8, 8, 0, 4, 8, addName("cElliot3"), 0, 8, 9, 4, 9, addName("cElliot4"), 0, 8, 10, 4, 10,
            addName("cElliot5"), 0, 8, 11, 4, 11, addName("cJD3"), 0, 8, 12, 0, 8, 13, 2, 14, 0, 2, 15, 2, 16, 0, 8, -1, 1, 16, 1, 14, 1, 15, 7, 18, 2, 18, 0, 1, 18, 8, 17, 0, 9};

    /**
     * Resolves the key to its localised string at once and returns its table index as the operand
     * byte; the cast index stays non-negative only while the table holds fewer than 128 entries.
     */
    private static byte addName(String key) {
        names.addElement(CommonUtils.getStringFromProperties(key));
        return (byte) (names.size() - 1);
    }

    /**
     * Returns the index of the first byte equal to opcode whose next byte equals arg, or -1 when
     * none does; start passes 0x7F and a page number, so pc lands on that page's load opcode.
     */
    private int findOpcode(byte opcode, int arg) {
        for (int i = 0; i < script.length; i++) {
            if (script[i] == opcode && script[i + 1] == arg) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns v limited to [lo, hi]; when the range is empty or a single point it returns the
     * midpoint instead. Example from centerView: screen 800 wide, page 683 wide gives lo 117, hi
     * 0, so the offset becomes 58 and the page sits centred.
     */
    private int clamp(int v, int lo, int hi) {
        return lo >= hi ? (lo + hi >> 1) : (v < lo ? lo : (v > hi ? hi : v));
    }

    /**
     * Builds four rectangles 2 pixels thick that frame the area from outside; the top and bottom
     * ones are 4 pixels wider so they cover the corners. Each goes to g.c after g.a(0).
     */
    private void drawBorder(fq g, int x, int y, int w, int h) {
        g.a(0);
        int t = 2;
        g.c(x - t, y - t, w + t + t, t);
        g.c(x - t, y + h, w + t + t, t);
        g.c(x - t, y, t, h);
        g.c(x + w, y, t, h);
    }

    /**
     * Keeps the key itself, not a localised string, because opcode 3 only prints it.
     */
    private static byte addText(String key) {
        texts.addElement(key);
        return (byte) (texts.size() - 1);
    }

    /**
     * Runs opcodes until step returns true, which happens at a wait opcode or once pc is past the
     * end.
     */
    private void runScript() {
        while (!step()) {
            // continue until a wait opcode (returns true)
        }
    }

    /**
     * Replaces the page and bubble sheets and resets all per-panel state, between
     * GameController.beginLoading and endLoading.
     */
    private void loadPage(int page) {
        GameController.beginLoading();
        pageSprite = null;
        bubbleSprite = null;
        pageSprite = SpriteSheet.loadPreloaded("/comics" + page, false);
        int count = pageSprite.getSequenceCount();
        // The largest frame size over all sequences decides the fit-to-screen scale.
        int maxW = 0;
        int maxH = 0;
        int i = 0;
        while (i < count) {
            maxW = Math.max(maxW, pageSprite.getWidth(i));
            maxH = Math.max(maxH, pageSprite.getHeight(i));
            i++;
        }
        // Scale is in 1/1024 units. Without full scale, the largest frame is fitted into the
        // screen less a margin of a twentieth of the shorter side, never enlarged. Example:
        // 800x480 screen with a largest frame of 1200x800 gives pad 24, usable 776x456, candidates
        // 662 and 583, so scale 583.
        int scale;
        if (useFullScale) {
            scale = 1024;
        } else {
            int pad = Math.min(GameController.screenWidth, GameController.screenHeight) / 20;
            int usableW = GameController.screenWidth - pad;
            int usableH = GameController.screenHeight - pad;
            scale = Math.min((usableW << 10) / maxW, (usableH << 10) / maxH);
            if (scale > 1024) {
                scale = 1024;
            }
        }
        pageSprite.markAll(true);
        pageSprite.loadPending(true, scale, 1024, true, 0);
        pageSprite.rescaleAll(scale, 1024);
        // The page is treated as 1200x800 at full scale, whatever the frames measure; at scale 583
        // it becomes 683x455, the limits centerView clamps against.
        pageWidth = 1200 * scale / 1024;
        pageHeight = 800 * scale / 1024;
        if (bubbleSprite == null) {
            bubbleSprite = SpriteSheet.loadSized("/oblako2", scale, 3 * 1024, false);
            bubbleSprite.rescaleAll(scale, 3 * 1024);
        }
        // Every panel starts hidden, in the background layer and without a bubble; bubbleFrame -1
        // means no frame has been chosen.
        shown = new boolean[count];
        bubbleVisible = new boolean[count];
        foreground = new boolean[count];
        bubbleFrame = new byte[count];
        i = 0;
        while (i < count) {
            bubbleFrame[i] = -1;
            i++;
        }
        lastPanel = -1;
        GameController.endLoading();
    }

    /**
     * Executes the opcode at pc and moves pc past it and its operands. Returns true only to pause
     * (opcode 0) or to finish once pc is at or past the end, where it also calls
     * GameController.setState(1). Any opcode not listed consumes only its own byte.
     */
    private boolean step() {
        if (pc >= script.length) {
            GameController.setState(1);
            return true;
        }
        switch (script[pc++]) {
            default:
                return false;
            case 0:
                GameController.resetPressState();
                return true;
            case 1:
                shown[script[pc++]] = false;
                return false;
            case 2:
                shown[script[pc++]] = true;
                return false;
            case 3:
                String textKey = (String) texts.elementAt(script[pc++]);
                System.out.println("play " + textKey);
                return false;
            // Operands are a frame index on the page, then a name index. Builds a one-item box
            // headed by the speaker's name and places it from the frame's extra data when there is
            // any.
            case 4:
                byte frameIdx = script[pc++];
                String speakerName = (String) names.elementAt(script[pc++]);
                AwardItem header = new AwardItem(GameController.fontLarge, speakerName, 0);
                actor = new ScrollMenu(new AwardItem[]{header});
                // Extra data is read as two corners x0,y0,x1,y1. The box covers their span, and
                // the flags record their order: 8 when x0 > x1, else 4; 32 when y0 > y1, else 16.
                // Example {300,100,100,250}: box at 100,100, size 200x150, flags 24.
                short[] bounds = pageSprite.getExtra(frameIdx, 0);
                if (bounds != null) {
                    int w = Math.abs(bounds[2] - bounds[0]);
                    int h = Math.abs(bounds[3] - bounds[1]);
                    int ax = Math.min(bounds[2], bounds[0]);
                    int ay = Math.min(bounds[3], bounds[1]);
                    actor.layout(ax, ay, w, h);
                    // Shrinks the box to its content when the text is shorter than the area.
                    if (actor.totalLength < actor.viewHeight) {
                        actor.viewHeight = actor.totalLength;
                    }
                    actorFlags = 0;
                    actorFlags |= (bounds[0] > bounds[2]) ? 8 : 4;
                    actorFlags |= (bounds[1] > bounds[3]) ? 32 : 16;
                } else {
                    // Without extra data the box is centred on the frame and the flags stay 0, so
                    // render paints no panel behind it.
                    actor.centerLayout();
                    actorFlags = 0;
                    int cx = pageSprite.getLeft(frameIdx) + (pageSprite.getWidth(frameIdx) >> 1);
                    int cy = pageSprite.getTop(frameIdx) + (pageSprite.getHeight(frameIdx) >> 1);
                    actor.viewX = cx - (actor.viewWidth >> 1);
                    actor.viewY = cy - (actor.viewHeight >> 1);
                }
                return false;
            // Operands are the panel, then the frame number stored for that panel.
            case 6:
                byte panel = script[pc++];
                bubbleVisible[panel] = true;
                bubbleFrame[panel] = script[pc++];
                return false;
            case 7:
                foreground[script[pc++]] = true;
                return false;
            // Operand -1 clears the current panel without moving the view; any other value shows
            // that panel and retargets the view.
            case 8:
                lastPanel = script[pc++];
                if (lastPanel >= 0) {
                    shown[lastPanel] = true;
                    centerView();
                }
                return false;
            // Every page block ends with this opcode, so one start call plays a single page; the
            // next step sees pc past the end and calls setState(1).
            case 9:
                CommonUtils.collectGarbage();
                pc = Integer.MAX_VALUE;
                return false;
            // The operand is the page number used in the resource path; pendingView makes the
            // first centerView on the new page jump rather than ease.
            case 0x7F:
                loadPage(script[pc++]);
                pendingView = true;
                return false;
        }
    }

    /**
     * Sets targetX/targetY so that the union of the chosen frames' bounds is centred on screen,
     * then clamps so the page keeps covering the screen. Example: 480-wide screen, 683-wide page,
     * panel from x 300 to 500: (480-200)>>1 = 140, minus 300 gives -160, which lies inside [-203,
     * 0], so the panel lands at 140..340.
     */
    private void centerView() {
        short[] bounds = new short[4];
        SpriteSheet.resetBounds(bounds);
        // Full scale centres the whole page; otherwise only lastPanel is used, so this must run
        // with lastPanel >= 0, which opcode 8 checks before calling.
        if (useFullScale) {
            for (int i = 0; i < pageSprite.getSequenceCount(); i++) {
                pageSprite.computeBounds(i, 0, Integer.MAX_VALUE, bounds);
            }
        } else {
            pageSprite.computeBounds(lastPanel, 0, Integer.MAX_VALUE, bounds);
        }
        int w = bounds[2] - bounds[0];
        int h = bounds[3] - bounds[1];
        targetX = GameController.screenWidth - w >> 1;
        targetY = GameController.screenHeight - h >> 1;
        targetX -= bounds[0];
        targetY -= bounds[1];
        targetX = clamp(targetX, GameController.screenWidth - pageWidth, 0);
        targetY = clamp(targetY, GameController.screenHeight - pageHeight, 0);
        if (pendingView) {
            pendingView = false;
            viewX = targetX;
            viewY = targetY;
        }
    }

    /**
     * Takes the page number to begin at. The view mode is chosen from the screen width before the
     * page loads, because loadPage reads useFullScale.
     */
    void start(int startAddr) {
        useFullScale = GameController.screenWidth >= 1200;
        pc = findOpcode((byte) 0x7F, startAddr);
        runScript();
    }

    /**
     * Draws in layers after a full-screen g.c: shown panels not marked foreground, then bubble
     * frames with commonSprites sequence 1 tiled over each one except lastPanel, then shown
     * foreground panels, then the speech box, so each later layer covers the earlier ones.
     */
    void render(fq g) {
        g.a(0xFFFFFF);
        g.c(0, 0, GameController.screenWidth, GameController.screenHeight);
        for (int i = 0; i < pageSprite.getSequenceCount(); i++) {
            if (!foreground[i] && shown[i]) {
                pageSprite.drawFrame(g, i, viewX, viewY, 0, 0);
            }
        }
        for (int i = 0; i < pageSprite.getSequenceCount(); i++) {
            if (bubbleVisible[i]) {
                int left = pageSprite.getLeft(i);
                int top = pageSprite.getTop(i);
                int pw = pageSprite.getWidth(i);
                int ph = pageSprite.getHeight(i);
                drawBorder(g, viewX + left, viewY + top, pw, ph);
                if (i != lastPanel) {
                    GameController.commonSprites.drawTiled(g, 1, viewX + left, top + viewY, pw, ph, 0);
                }
            }
        }
        for (int i = 0; i < pageSprite.getSequenceCount(); i++) {
            if (foreground[i] && shown[i]) {
                pageSprite.drawFrame(g, i, viewX, viewY, 0, 0);
            }
        }
        // The box lives in page coordinates. It is shifted by the view offset for painting and
        // shifted back afterwards; dropping either half would make it drift every frame.
        if (actor != null) {
            actor.viewX += viewX;
            actor.viewY += viewY;
            if (actorFlags != 0) {
                QuizDialog.paintDialogPanel(bubbleSprite, g, actor.viewX, actor.viewY, actor.viewWidth, actor.viewHeight, actorFlags, true);
            }
            actor.paint(g);
            // Scroll arrows: bubble frame 13 sits above the box when it is not at the start, frame
            // 14 below when it is not at the end. When drawFrame reports true while a touch is
            // consumed, the touch becomes pendingAction 1 or 2.
            if (!actor.atStart
                    && bubbleSprite.drawFrame(g, 13, (actor.viewWidth >> 1) + actor.viewX, actor.viewY - 4, 0, 33) && GameController.touchConsumed) {
                GameController.touchConsumed = false;
                GameController.pendingAction = 1;
                GameController.resetPressState();
            }
            if (!actor.atEnd
                    && bubbleSprite.drawFrame(g, 14, (actor.viewWidth >> 1) + actor.viewX, actor.viewY + actor.viewHeight + 4, 0, 1) && GameController.touchConsumed) {
                GameController.touchConsumed = false;
                GameController.pendingAction = 2;
                GameController.resetPressState();
            }
            actor.viewX -= viewX;
            actor.viewY -= viewY;
        }
        // Moves the view with CommonUtils.easeTowards at factor 30 and discards presses while the
        // view is still moving.
        if (targetX != viewX || targetY != viewY) {
            viewX = CommonUtils.easeTowards(viewX, targetX, 30);
            viewY = CommonUtils.easeTowards(viewY, targetY, 30);
            GameController.resetPressState();
        }
        if (running) {
            String prompt = CommonUtils.getStringFromProperties("PRESS_ON_SCREEN_TO_CONTINUE");
            GameController.drawCenteredText(g, prompt);
            GameController.resetPressState();
        }
        // A consumed touch ends the prompt and queues action 16.
        if (GameController.touchConsumed) {
            running = false;
            GameController.pendingAction = 16;
        }
    }

    /**
     * Only input code 16 advances: the box is dropped, the script runs to the next wait, and true
     * comes back once pc is past the end, after opcode 9 or the last byte.
     */
    boolean isDone() {
        switch (GameController.pendingInput) {
            default:
                return false;
            case 16:
                actor = null;
                runScript();
                return pc >= script.length;
        }
    }
}
