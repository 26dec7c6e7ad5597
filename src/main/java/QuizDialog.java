/*
 * Plays a list of lines spoken by an emoticon in a speech bubble or, when answers are given, a
 * timed quiz of four-answer questions. Each line is "{code}text": the code picks the emoticon
 * frame, its mouth and eyes steps and its side, and the text fills a one-item ScrollMenu placed
 * beside it. start loads the sprites, preloads only the steps the lines use and shows the first
 * line. In the quiz, state stays -1 until an answer is confirmed, then counts to 32 and a reply
 * appears with replyShown set until a key moves on.
 */
import com.herocraft.sdk.android.fq;

import java.util.Random;

class QuizDialog {
    private boolean quizMode;
    private SpriteSheet oblako;
    private SpriteSheet quizSpr;
    private String[] texts;
    private String[] answers;
    /**
     * Next line to show in story mode; in quiz mode it is overwritten from order for each
     * question.
     */
    private int index;
    private AwardItem[] answerItems = null;
    private SpriteSheet emo;
    private int emoFrame;
    private int emoEyes;
    private int emoMouth;
    private int emoX, emoY;
    private boolean reverse;
    /**
     * Screen margin, screenWidth / 128, e.g. 10 at a width of 1280.
     */
    private int TOUCHBTN_OFF;
    private ScrollMenu pDialog;
    /**
     * True when the current line has no emoticon code, which puts the bubble at the bottom centre.
     */
    private boolean empty;
    /**
     * Intro counter for the answer buttons; a quarter of it is the button animation step.
     */
    private int animStep;
    /**
     * Question indices; removeRandomly draws from the first three and moves the drawn one to the
     * end.
     */
    private int[] order;
    /**
     * Per answer, whether it was marked with '+'.
     */
    private boolean[] good;
    /**
     * Highlighted answer, or -1 for none.
     */
    private int iCurAnsw;
    /**
     * -1 while waiting for an answer; after one is confirmed it counts ticks from 0, and the reply
     * appears at 32.
     */
    private int state;
    private boolean replyShown;
    /**
     * Right answers, current streak and answered questions, where the total includes timeouts.
     */
    private int indGood;
    private int indCombo;
    private int indTotal;



    /**
     * Minimum bubble height: the larger of frames 0, 3 and 6 stacked, and h plus twice the sheet's
     * vertical padding from getExtra.
     */
    static int getDialogHeightFromEmoticonHeight(SpriteSheet spr, int h) {
        return Math.max(spr.getHeight(0) + spr.getHeight(3) + spr.getHeight(6), (spr.getExtra(0, 0)[1] << 1) + h);
    }

    // picks one of the first "size" entries and moves it to the end of the array
    private static int removeRandomly(int[] arr, int size) {
        // E.g. with arr {2, 0, 1, 3} and rnd 1, res is 0, the rest shift left and the array
        // becomes {2, 1, 3, 0}, so the question just asked waits at the back.
        int rnd = CommonUtils.random.nextInt(size);
        int res = arr[rnd];
        for (int i = rnd; i < arr.length - 1; ++i) arr[i] = arr[i + 1];
        arr[arr.length - 1] = res;
        return res;
    }

    // part 0: text between '{' and '}', part 1: text after '}'
    private String getStringPart(String s, int part) {
        String sub;
        int i0, i1;
        switch (part) {
            case 0:
                i0 = s.indexOf('{');
                i1 = s.indexOf('}');
                // Null when either brace is missing or they are out of order. For example,
                // "{A12}Hi" gives "A12", and part 1 gives "Hi"; plain "Hi" gives null and "Hi".
                sub = i0 >= 0 && i1 >= 0 && i1 > i0 ? s.substring(i0 + 1, i1) : null;
                break;
            case 1:
                i1 = s.indexOf('}');
                sub = i1 >= 0 ? s.substring(i1 + 1) : s;
                break;
            default:
                sub = null;
        }
        return sub;
    }

    /**
     * Draws the bubble nine-patch around the content rectangle, grown by the sheet's padding on
     * each side, and optionally a tail.
     */
    static void paintDialogPanel(SpriteSheet ssTail, fq g, int x, int y, int w, int h, int extraMask, boolean tailAtTop
    ) {
        short[] ext = ssTail.getExtra(0, 0);
        int x1 = x - ext[0];
        int y1 = y - ext[1];
        int w1 = w + (ext[0] << 1);
        int h1 = h + (ext[1] << 1);
        int tailHeight = QuizDialog.getDialogHeightFromEmoticonHeight(ssTail, 0);
        // A short bubble is stretched to the minimum height and kept centred, e.g. h1 of 40
        // against 60 moves y1 up 10.
        if (h1 < tailHeight) {
            y1 += (h1 - tailHeight) >> 1;
            h1 = tailHeight;
        }
        GameController.drawNinePatch(g, x1, y1, w1, h1, ssTail, 0, false, false);

        // Mask 0 draws no tail. Bit 8 puts it on the right edge (frames 11/12), otherwise the left
        // (frames 9/10). Bit 32 picks 11 or 9. Bit 16 with tailAtTop pins it near the top instead of
        // the bottom.
        if (extraMask != 0) {
            int y0;
            // y0 is measured from the bubble top: frame 6's height down near the top, otherwise
            // frames 6 and 11 up from the bottom.
            if (tailAtTop && (extraMask & 16) != 0) {
                y0 = ssTail.getHeight(6);
            } else {
                y0 = h1 - ssTail.getHeight(6) - ssTail.getHeight(11);
            }
            if ((extraMask & 8) != 0) {
                if ((extraMask & 32) != 0) {
                    ssTail.drawFrame(g, 11, x1 + w1, y1 + y0, 0, 16);
                } else {
                    ssTail.drawFrame(g, 12, x1 + w1, y1 + y0, 0, 16);
                }
            } else {
                if ((extraMask & 32) != 0) {
                    ssTail.drawFrame(g, 9, x1, y1 + y0, 0, 16);
                } else {
                    ssTail.drawFrame(g, 10, x1, y1 + y0, 0, 16);
                }
            }
        }
    }

    /**
     * Draws answer s as a three-part button whose look follows state and plays the buttons' intro.
     * After the intro it takes taps: the first tap highlights an answer, and a second tap on the
     * same answer confirms it by setting state to 0.
     */
    private void paintAnsw(fq g, int s, int x, int y, int w, int h) {
        if (s < answerItems.length) {
            AwardItem ai = answerItems[s];
            int animState = s == iCurAnsw ? 3 : 0;
            // While waiting, the highlighted answer uses look 3. After a confirm, all buttons look
            // plain for 8 ticks; then the chosen one switches every 4 ticks between plain and 9
            // (right) or 6 (wrong) until 32, when the result stays.
            if (state >= 0) {
                if (state < 8) {
                    animState = 0;
                } else if ((state & 4) != 0 && state < 32) {
                    animState = 0;
                } else {
                    if (s == iCurAnsw && good[s]) animState = 9;
                    if (s == iCurAnsw && !good[s]) animState = 6;
                }
            }
            int nPhase = animStep >> 2;
            paintBack(g, x, y + (h >> 1), quizSpr, animState, w, nPhase);
            // Until animStep reaches the last step of frame 0, each call advances it and clears
            // presses, so taps are ignored and the text is not drawn during the intro.
            if (nPhase < quizSpr.getFrameCount(0) - 1) {
                ++animStep;
                GameController.resetPressState();
            } else {
                ai.drawCentre(g, x, (h - ai.height >> 1) + y, w);
                // Taps count only while waiting (state < 0) and before a reply is shown.
                if (!replyShown && GameController.touchConsumed && SpriteSheet.inBounds(x, y, w, h) && state < 0) {
                    if (iCurAnsw != s) iCurAnsw = s;
                    else state = 0;
                    GameController.resetPressState();
                }
            }
        }
    }

    /**
     * Draws a horizontal bar from frame index (left cap), index + 1 tiled across the middle and
     * index + 2 (right cap), all at step nCurStep, so looks 0, 3, 6 and 9 each name a frame
     * triplet.
     */
    static void paintBack(fq g, int posX, int posY, SpriteSheet ss, int index, int w, int nCurStep) {
        int wLeft = ss.getWidth(index);
        int wRight = ss.getWidth(index + 2);
        ss.drawTiled(g, index + 1, posX + wLeft, posY + ss.getTop(index + 1), w - wLeft - wRight, ss.getHeight(index + 1), nCurStep);
        ss.drawFrame(g, index, posX, posY, nCurStep, 0);
        ss.drawFrame(g, index + 2, posX + w - wRight, posY, nCurStep, 0);
    }

    /**
     * Called only while preloading: marks the eyes and mouth steps named by the line's code so
     * that loadPending loads them. A line without a code marks nothing, since both values stay -1.
     */
    private void updateDialog(String emo) {

        resetEmoState();
        parseEmoCode(getStringPart(emo, 0));

        if (emoEyes >= 0) this.emo.markUsed(emoFrame, emoEyes, emoEyes + 1);
        if (emoMouth >= 0) this.emo.markUsed(emoFrame, emoMouth, emoMouth + 1);
    }

    /**
     * Starts line emo: resets the per-line state to waiting, builds the answer items if any, wraps
     * the text in a one-item ScrollMenu and places it.
     */
    private void setDialog(String emo, java.lang.String[] answ) {
        GameController.traceEvent("setDialog " + emo);
        String sTxtEmo = getStringPart(emo, 0);
        String sTxtDial = getStringPart(emo, 1);

        pDialog = null;
        answerItems = null;
        state = -1;
        animStep = 0;
        empty = sTxtEmo == null || sTxtEmo.length() == 0;

        parseEmoCode(sTxtEmo);
        if (answ != null && answ.length != 0) {
            // Each answer wraps to half the screen minus the width of the button's left cap.
            int panelSubWidth = (GameController.screenWidth >> 1) - quizSpr.getWidth(0);
            good = new boolean[answ.length];
            answerItems = new AwardItem[answ.length];
            for (int i = 0; i < answ.length; i++) {
                String s = answ[i];
                // a leading '+' marks the right answer
                good[i] = s.startsWith("+");
                s = s.startsWith("+") ? s.substring(1) : s;
                answerItems[i] = new AwardItem(null, 0, GameController.fontLarge, s, 0);
                answerItems[i].setAvailableWidth(panelSubWidth);
            }
        }

        AwardItem ai = new AwardItem(null, 0, GameController.fontMain, sTxtDial, 0);
        pDialog = new ScrollMenu(new AwardItem[]{ai});
        pDialog.focusIndex = -1;
        pDialog.itemSpacing = 0;

        // With a visible emoticon the bubble goes beside it; otherwise it is centred near the
        // bottom.
        if (emoFrame >= 0 && !empty) {
            updateCoordinates();
        } else {
            int xDialWidth = GameController.screenWidth >> 1, yHeight = GameController.screenHeight >> 1;

            pDialog.layout(0, 0, xDialWidth, yHeight);

            // Text too long for a half-screen box gets three quarters of each dimension instead.
            if (pDialog.totalLength > pDialog.viewHeight) {
                xDialWidth = GameController.screenWidth - (GameController.screenWidth >> 2);
                yHeight = GameController.screenHeight - (GameController.screenHeight >> 2);
                pDialog.layout(0, 0, xDialWidth, yHeight);
            }

            pDialog.viewX = (GameController.screenWidth - pDialog.viewWidth) >> 1;
            // The bubble is nudged right by a quarter of the tail frame's width.
            pDialog.viewX += oblako.getWidth(9) >> 2;

            int ofs = getDialogHeightFromEmoticonHeight(oblako, pDialog.viewHeight) - pDialog.viewHeight;
            // Its bottom edge sits half the bubble padding plus the margin above the screen
            // bottom.
            pDialog.viewY = GameController.screenHeight - pDialog.viewHeight - (ofs >> 1) - TOUCHBTN_OFF;
        }

        // Clears input so the key that advanced is not also applied to the new line.
        GameController.resetPressState();
        GameController.releaseKeys();

    }

    /**
     * Fills a with 0..length-1, then shuffles it, giving a random question order.
     */
    private static void shuffle(int[] a) {
        for (int i = 0; i < a.length; ++i) a[i] = i;
        CommonUtils.shuffleAll(a);
    }

    // parses an emoticon code: optional 'R', frame letter, mouth digit, eyes digit
    private void parseEmoCode(String s) {
        if (s != null) {
            resetEmoState();

            int i = 0;
            int l = s.length();

            // 'R' clears reverse, so the emoticon stays unflipped on the left; after resetEmoState
            // the default is reversed, on the right. E.g. "RB21" gives frame 1, mouth 1, eyes 0;
            // missing digits stay -1 and those parts are not drawn.
            if (i < l && s.charAt(i) == 'R') {
                reverse = false;
                ++i;
            }
            if (i < l) {
                emoFrame = s.charAt(i) - 'A';
                ++i;
            }
            if (i < l) {
                emoMouth = s.charAt(i) - '1';
                ++i;
            }
            if (i < l) {
                emoEyes = s.charAt(i++) - '1';
            }
        }
    }


    /**
     * Shows the next line unless isFinished stops it; a null line is skipped by moving the index
     * on and retrying.
     */
    private void showNextDialog() {
        if (!isFinished()) {
            // Questions come from the first three entries of order, and the drawn one moves to the
            // end, so with more than three questions none is asked twice in a row.
            if (quizMode) index = removeRandomly(order, 3);
            String emo = texts[index];
            if (emo == null) {
                ++index;
                showNextDialog();
            } else {
                String[] answ = null;
                if (quizMode) {
                    // four answers per question
                    answ = new String[4];
                    for (int i=0; i<answ.length; ++i) {
                        // Answers for question k sit at 4k..4k+3, e.g. question 2 uses answers 8
                        // to 11.
                        answ[i]=answers[(index<<2)+i];
                    }
                }
                ++index;
                setDialog(emo, answ);
                if (quizMode) {
                    // Restarts the answer timer and clears the highlight for the new question.
                    GameController.countdown.reset(-60999);
                    iCurAnsw = -1;
                    replyShown = false;
                }
            }
        }
    }

    /**
     * Replaces the bubble text and emoticon with reply s while keeping the answer buttons, which
     * then show the result.
     */
    private void updateAfterWaitState(String s) {
        parseEmoCode(getStringPart(s, 0));
        String sTxtDial = getStringPart(s, 1);

        AwardItem ai = new AwardItem(null, 0, GameController.fontMain, sTxtDial, 0);
        pDialog = new ScrollMenu(new AwardItem[]{ai});
        pDialog.focusIndex = -1;
        pDialog.itemSpacing = 0;

        updateCoordinates();

        // replyShown marks that the reply is on screen and the next key press advances.
        replyShown = true;
    }

    private String getEmoFolder() {
        // Picks emoticon art by screen height, e.g. 540 gives /emo075 and 300 gives /emo0375.
        return GameController.screenHeight >= 600 ? "/emo100" : GameController.screenHeight >= 480 ? "/emo075" : GameController.screenHeight >= 320 ? "/emo050" : "/emo0375";
    }

    /**
     * Marks every step the lines use, plus the codes {E15} and {E16}, then loads just those steps
     * from the folder chosen for this screen.
     */
    private void loadEmoticons() {
        emo = null;
        emo = SpriteSheet.loadPreloaded(getEmoFolder() + "/emo", false);
        for (int i = 0; i < texts.length; ++i) {
            String s = texts[i];
            if (s != null) updateDialog(s);
        }
        if (texts != null) {
            updateDialog("{E15}");
            updateDialog("{E16}");
        }
        emo.loadPending(true, 0, 0, false, 0);
    }


    private void resetEmoState() {
        reverse = true;
        emoMouth = emoEyes = emoFrame = -1;
    }


    /**
     * Places the emoticon from the bounding box of its eyes and mouth steps, then fits the bubble
     * into the remaining width on the other side.
     */
    private void updateCoordinates() {
        short[] bounds = new short[4];
        SpriteSheet.resetBounds(bounds);
        emo.computeBounds(emoFrame, emoEyes, emoEyes + 1, bounds);
        emo.computeBounds(emoFrame, emoMouth, emoMouth + 1, bounds);

        int xTurtle = bounds[2] - bounds[0];

        // The emoticon touches the bottom with its left edge at the margin, and is mirrored to the
        // right when reverse is set.
        emoX = TOUCHBTN_OFF - bounds[0];
        emoY = GameController.screenHeight - (bounds[3] );

        // Frame 6 is vertically centred and never mirrored.
        if (emoFrame == 6) {
            reverse = false;
            emoY = GameController.centerY;
        }

        if (reverse) {
            emoX = GameController.screenWidth - emoX;
        }

        // Bubble width is the screen minus the emoticon's width and one margin; its height is
        // three quarters of the screen.
        int xDialWidth = GameController.screenWidth - xTurtle - TOUCHBTN_OFF, yHeight = GameController.screenHeight - (GameController.screenHeight >> 2);

        int xPosWhole;
        // A mirrored emoticon sits on the right, so the bubble goes on the left, and the other way
        // round.
        if (reverse) {
            xPosWhole = TOUCHBTN_OFF;
        } else {
            xPosWhole = (GameController.screenWidth - xDialWidth) - TOUCHBTN_OFF;
        }

        // The bubble is centred vertically, then dropped an eighth of the screen on screens over
        // 700 tall, e.g. a height of 800 gives yPos 100 + 100 = 200.
        int yPos = (GameController.screenHeight - yHeight) >> 1;
        if ((emoFrame != 6 && GameController.screenHeight > 700))
            yPos += (GameController.screenHeight >> 3);


        short[] ext = oblako.getExtra(0, 0);

        // The text is inset by the bubble padding so the panel drawn around it lines up.
        pDialog.layout(xPosWhole + ext[0], yPos + ext[1], xDialWidth - (ext[0] << 1), yHeight - (ext[1] << 1));

        if (answerItems != null) {
            // With answers, the bubble rises by the button height to clear the grid.
            int resultsHeight = quizSpr.getHeight(0);
            pDialog.viewY -= resultsHeight;
        }
    }

    /**
     * Loads the bubble and button sheets once and keeps them. Passing answers switches to quiz
     * mode with score text "0" and fresh counters.
     */
    void start(String[] texts, String[] answers) {
        if (oblako == null) oblako = SpriteSheet.load(GameController.pickResFolder() + "/oblako");
        if (quizSpr == null)
            quizSpr = SpriteSheet.loadSized("/quiz", Math.min(GameController.screenWidth, 800), 800, false);

        TOUCHBTN_OFF = GameController.screenWidth >> 7;

        quizMode = answers != null;
        this.texts = texts;
        this.answers = answers;
        this.index = 0;
        loadEmoticons();
        resetEmoState();
        if (quizMode) {
            order = new int[this.texts.length];
            shuffle(order);
        }
        if (quizMode) {
            GameController.panelText = "0";
            indGood = indCombo = indTotal = 0;
        }
        showNextDialog();
    }

    /**
     * Story mode ends once index passes the last line. Quiz mode ends after 7 answered questions;
     * each call from then on gives award 31 if all were right or 32 if none were, and switches
     * state.
     */
    boolean isFinished() {
        if (quizMode) {
            if (indTotal < 7) return false;
            if (indGood >= indTotal) {
                GameController.giveAward(31);
            }
            if (indGood == 0) {
                GameController.giveAward(32);
            }
            // Launched by the story (27), it returns to state 27. Otherwise 3 or more right answers advance, fewer
            // lose.
            if (GameController.getLauncherState() == 27) {
                GameController.setState(27);
            } else if (indGood >= 3) {
                GameController.advanceSequence();
            } else {
                GameController.setState(21);
                GameController.startMenu(CommonUtils.getStringFromProperties("pingEnemyWin"), Integer.MIN_VALUE);
            }
            return true;
        }
        return index >= texts.length;
    }

    /**
     * Draws the emoticon, bubble and scroll arrows, then either the nav arrows or the 2x2 answer
     * grid, plus the top bar in quiz mode.
     */
    void paint(fq g) {
        if (emo != null) {
            // side of the dialog tail: beside the emoticon, or none for frame 6
            int xyFlags = 36;
            // Empty gives mask 36, whose bit 32 draws tail frame 9 on the left; otherwise it is 8
            // (right, frame 12) when reversed, or 4 (left, frame 10).
            if (!empty) xyFlags = reverse ? 8 : 4;
            if (emoFrame == 6) xyFlags = 0;

            // The & binds before the |, so with answers bit 16 is cleared and 32 is set, picking
            // frame 11 or 9; this also turns frame 6's 0 into 32.
            int yf = (answerItems != null) ? xyFlags & ~0x10
                    | 0x20 : xyFlags;

            if (emoFrame >= 0 ) {
                // flipped is static and cleared right after, so only the emoticon is mirrored.
                if (reverse) SpriteSheet.flipped = true;
                if (emoMouth >= 0) {
                    emo.drawFrame(g, emoFrame, emoX, emoY, emoMouth, 0);
                }
                if (emoEyes >= 0) {
                    emo.drawFrame(g, emoFrame, emoX, emoY, emoEyes, 0);
                }
                SpriteSheet.flipped = false;
            }

            ScrollMenu m = pDialog;
            paintDialogPanel(oblako, g, m.viewX, m.viewY, m.viewWidth, m.viewHeight + 5, yf, false);

            m.paint(g);
            // Scroll arrows appear only when more text lies above or below. When drawFrame returns
            // true with a touch pending, the touch is consumed and pendingAction becomes 1 for the
            // top arrow or 2 for the bottom one.
            if (!m.atStart && oblako.drawFrame(g, 13, m.viewX + (m.viewWidth >> 1), m.viewY - 4, 0, 33) && GameController.touchConsumed) {
                GameController.touchConsumed = false;
                GameController.pendingAction = 1;
                GameController.resetPressState();
            }
            if (!m.atEnd && oblako.drawFrame(g, 14, m.viewX + (m.viewWidth >> 1), m.viewY + m.viewHeight + 4, 0, 1) && GameController.touchConsumed) {
                GameController.touchConsumed = false;
                GameController.pendingAction = 2;
                GameController.resetPressState();
            }

            if (answerItems == null) {
                GameController.drawNavArrows(g, 1, 3);

            } else {

                int topRowHeight, leftHeight, rightHeight;
                int hw = GameController.textWidth;
                leftHeight = answerItems.length > 0 ? Math.max(hw, answerItems[0].height) : hw;
                rightHeight = answerItems.length > 1 ? Math.max(hw, answerItems[1].height) : hw;
                // Each row is as tall as its tallest reply, the text width, or frame 9, whichever
                // is most.
                topRowHeight = Math.max(Math.max(leftHeight, rightHeight), quizSpr.getHeight(9));

                hw = GameController.textWidth;
                leftHeight = answerItems.length > 2 ? Math.max(hw, answerItems[2].height) : hw;
                rightHeight = answerItems.length > 3 ? Math.max(hw, answerItems[3].height) : hw;
                int bottomRowHeight = Math.max(Math.max(leftHeight, rightHeight), quizSpr.getHeight(9));
                // The grid sits at the bottom of the screen: answers 0 and 1 on the top row and 2
                // and 3 below, each half the screen wide.
                int rowY = GameController.screenHeight - topRowHeight - bottomRowHeight;


                int halfWidth = GameController.screenWidth >> 1;
                paintAnsw(g, 0, 0, rowY, halfWidth, topRowHeight);
                paintAnsw(g, 1, halfWidth, rowY, halfWidth, topRowHeight);
                rowY += topRowHeight;

                paintAnsw(g, 2, 0, rowY, halfWidth, bottomRowHeight);
                paintAnsw(g, 3, halfWidth, rowY, halfWidth, bottomRowHeight);

                if (replyShown) GameController.drawNavArrows(g, -1, 0);
            }
            if (quizMode) {
                GameController.drawTopBar(g, true);
            }
        }
    }

    /**
     * Runs the quiz steps: after a confirmed answer it counts to 32, then scores and shows a
     * reply; otherwise it handles scrolling and keys for the current line.
     */
    void update() {
        if (!replyShown && state >= 0) {
            GameController.resetPressState();
            state++;
            if (state >= 32) {
                Random r = new Random();
                if (good[iCurAnsw]) {
                    String[] lines = CommonUtils.splitLines("qKelsoRight");
                    // The reply is picked among the first length - 1 lines.
                    String s = lines[r.nextInt(lines.length - 1)];
                    updateAfterWaitState(s);
                    // A right answer scores 100 plus 10 per earlier answer in the streak, capped
                    // at 150, e.g. the third in a row adds 120.
                    int newVal = 100 + Math.min(indCombo, 5) * 10;
                    GameController.panelText = CommonUtils.offsetPaddedNumber(GameController.panelText, newVal, 0);
                    indGood++;
                    indCombo++;
                } else {
                    String[] lines = CommonUtils.splitLines("qKelsoWrong");
                    String s = lines[r.nextInt(lines.length - 1)];
                    updateAfterWaitState(s);
                    indCombo = 0;
                }
                indTotal++;
            }
        } else {
            if (pDialog != null) pDialog.handleInput();
            if (answerItems == null) {
                // In story mode, 16 or 64 shows the next line, and 32 skips to the end by making
                // isFinished true.
                switch (GameController.pendingInput) {
                    case 16:
                    case 64:
                        showNextDialog();
                        break;
                    case 32:
                        index = texts.length;
                        showNextDialog();
                        break;
                }
            } else if (replyShown) {
                switch (GameController.pendingInput) {
                    case 16:
                    case 32:
                    case 64: {
                        showNextDialog();
                    }
                }
            } else {
                // While waiting, the timer is checked; once elapsed is no longer negative, the
                // time-out reply is shown and counts as a wrong answer.
                boolean bWasPressed = GameController.countdown.tickNow();
                if (bWasPressed) {
                    String s = GameController.countdown.toString();
                    GameController.resetPressState();
                    int elapsed = GameController.countdown.elapsedMillis();
                    // time for the answer has run out
                    if (elapsed >= 0) {
                        s = CommonUtils.getStringFromProperties("qKelsoTime");
                        updateAfterWaitState(s);
                        indCombo = 0;
                        indTotal++;
                        return;
                    }
                }
                // Key 64 opens the return-to-menu prompt.
                switch (GameController.pendingInput) {
                    case 64:
                        GameController.startMenu(CommonUtils.getStringFromProperties("toMenu"), 100);
                }
            }
        }
    }
}
