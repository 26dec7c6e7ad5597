/*
 * Runs the whole game from one static controller. start reads the feature flags and the saved
 * profile, then posts a repeating tick on the main looper. Each tick latches one input code, lets
 * an open or queued message box take it first, and otherwise builds the screen of a newly set
 * state or updates the current one. Drawing runs apart from this, through drawFrameAll, where the
 * screens' tap tests write pendingAction, which the next tick latches as pendingInput. A small
 * stack of return states records which hub (main menu, minigame menu or story) launched the
 * current state, so a finished screen can go back or move the story on.
 */
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.herocraft.sdk.android.AppCtrl;
import com.herocraft.sdk.android.fq;
import com.herocraft.sdk.android.y;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game loop and the state machine, with everything the screens share: screen layout, the input
 * latch, timers, fonts and sprite sheets, message boxes, awards, sounds, loading and traces.
 * A tick runs on the main looper every FRAME_MILLIS: it latches the input, advances the current
 * state and asks the canvas for a repaint, which draws the state through drawFrameAll.
 */
class GameController {
    /**
     * The delay between ticks: 40 ms gives 25 updates a second while the game is not paused.
     */
    static final int FRAME_MILLIS = 40;

    // states of the game (the numbers the screens use)
    static final int STATE_LOADING = 0;
    static final int STATE_MAIN_MENU = 1;
    static final int STATE_OPTIONS = 2;
    static final int STATE_MATCH3 = 3;
    static final int STATE_RACE = 4;
    static final int STATE_PING = 5;
    static final int STATE_VEINS = 6;
    static final int STATE_INJECT = 7;
    static final int STATE_MINIGAMES = 8;
    static final int STATE_NAME_ENTRY = 9;
    static final int STATE_AWARDS = 10;
    static final int STATE_COMIC = 11;
    static final int STATE_PARTS = 12;
    static final int STATE_DIALOG = 13;
    static final int STATE_SHOP = 14;
    /**
     * The numbering has gaps; a state that neither switch knows does nothing in update and draws
     * only the backdrop, the specks and one arrow.
     */
    static final int STATE_QUIZ = 21;
    static final int STATE_STORY = 27;
    static final int STATE_BUY_MINIGAMES = 28;
    static final int STATE_NEWS = 41;
    static final int STATE_RENAME = 47;
    static final int STATE_NO_OFFER = 48;
    /**
     * STATE_LEAVE is never stored as currentState: setState turns it into a return to the
     * launcher, or ignores it on a hub.
     */
    static final int STATE_LEAVE = 100;
    // billing product of one minigame (the SMS offer); 0 is the full version, 1..3 the vitamin packs
    static final int MINIGAME_PRODUCT = 4;
    // the news message's confirm: open its address
    private static final int STATE_OPEN_NEWS = 1041;

    // sounds, by the names the screens play; "music" loops
    private static final String[] SOUND_NAMES = {"music", "touch", "select", "click_eye", "mach3", "mach4",
            "mach5", "score", "missmach", "grab_right_1", "grab_right_2", "grab_right_3", "grab_wrong_1",
            "grab_wrong_2", "grab_wrong_3", "stab_good_1", "stab", "win_ping", "goal_1", "x_goal_1", "x_goal_3",
            "hit_1", "jump", "change", "crash_1", "crash_2", "crash_3", "crash_4", "crash_5", "speed", "speed1",
            "turn1", "turn2", "turn3"};

    // award thresholds: {award, param, param2}
    private static final int[][] AWARD_PARAMS = {{21, 60, 0}, {22, 40, 0}, {25, 4, 10}, {26, 60, 0},
            {27, 45, 0}, {29, 5, 0}};

    /**
     * Rows of keys that NameEntryMenu.setup gets each time the name entry screen is entered.
     */
    private static final String[] KEYBOARD = {"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM_<"};

    /**
     * The size of the unlocked and reward flag arrays in a fresh profile; giveAward grows the
     * unlocked array beyond it when an id needs it.
     */
    static final int AWARD_COUNT = 41;
    // the profile's openFlags entry that keeps the sound switched off
    static final int OPEN_SOUND_OFF = 0;

    // layout
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    /**
     * A tenth of the shorter side: a 480x800 screen gives 48.
     */
    static int tileSize;
    /**
     * A twentieth of the width: 480 gives 24.
     */
    static int textWidth;
    static boolean onlineHorizontal;

    // input, latched once per tick
    static int pendingInput;
    /**
     * Written by the tap tests while a frame is drawn and moved into pendingInput on the next
     * tick; here 16 and 32 confirm and 64 goes back or answers no.
     */
    static int pendingAction;
    /**
     * Each frame starts this as the stylus-release flag; the first tap test that claims it clears
     * it, so one release triggers at most one action.
     */
    static boolean touchConsumed;
    // a press held when the story screen opened (a step ended on it): its release is dropped
    private static boolean pressDropped;
    /**
     * Counts the ticks that run with a known screen size; drawParticles moves the specks by it.
     */
    static int idleFrames;
    /**
     * A level from 1 to 1023 darkens the screen in drawTransition; 0 and 1024 add nothing.
     */
    static Fade menuFade = new Fade();

    // timers: level countdown and elapsed time
    static Stopwatch countdown = new Stopwatch();
    static Stopwatch levelTime = new Stopwatch();
    /**
     * Left text of the top bar; entering the race clears it.
     */
    static String panelText = "";

    // shared fonts and sheets
    static GlyphFont fontMain;
    static GlyphFont fontLarge;
    static GlyphFont fontScore;
    static GlyphFont fontDigits;
    static GlyphFont fontDigitsAlt;
    /**
     * Both sheets are loaded once, in loading step 4, by initSprites.
     */
    static SpriteSheet commonSprites;
    static SpriteSheet effectSprites;

    // state
    static int currentState = -1;
    /**
     * False after setState until the next tick builds the new state's screen; while it is false,
     * update does nothing else and drawFrameAll draws only the backdrop and any box.
     */
    private static boolean entered;
    /**
     * The bottom entry is the 0 that start pushes; a size of 1 means that no launcher is
     * remembered.
     */
    private static final IntRingBuffer returnStates = new IntRingBuffer(8);
    /**
     * Mirrors the step of the profile's scene; it is set when the story opens and when a step is
     * finished.
     */
    static int storyStep;
    static boolean firstRun;
    /**
     * True when a profile exists but its completedFlags array is null; loading then ends in name
     * entry, as on a first run.
     */
    static boolean hadError;
    /**
     * Set when a story step of type "awards" opens the awards screen.
     */
    static boolean rewardReady;
    /**
     * The music is started once, when the main menu is first entered; onResume replays it only
     * after that.
     */
    static boolean musicStarted;
    static String languageCode = "en";

    // feature flags (app properties)
    static boolean chtEnabled;
    /**
     * Picks which product setState checks when the locked minigames are bought.
     */
    static boolean glowEnabled;
    static boolean obbeliaEnabled;
    static boolean gjEnabled;
    static boolean gj2Enabled;
    static boolean hasItemsMode;
    // the SMS offer for the locked minigames: none ("-1") until the SDK's offer service gives one
    static PlayerAd playerAd = new PlayerAd("-1", new String[0]);
    /**
     * Read from the text table in loading step 0.
     */
    static String vitaminsName;

    // exit / news message from the SDK
    static String[] messageTypes;
    static String exitAction;
    static String exitMessage;
    /**
     * With exitFlag set, or with no exitMessage, entering STATE_NEWS finishes the activity instead
     * of showing the message.
     */
    static boolean exitFlag;
    static String exitUrl;

    // screens
    private static MenuScreen menuScreen;
    /**
     * Every screen object is made anew each time its state is entered.
     */
    private static MiniGameMenu miniGameMenu;
    private static NameEntryMenu nameEntry;
    private static AwardsScreen awardsScreen;
    private static ComicPlayer comicPlayer;
    /**
     * 1 to 3 from the menu commands 9 to 11, or the number given in a story "comic" step.
     */
    static int comicNumber = 1;
    private static QuizDialog quiz;
    /**
     * The text key of a story "dialog" step, whose lines the dialog shows.
     */
    private static String dialogKey;
    private static VeinsBoard veins;
    private static Match3Board match3;
    private static RaceScene race;
    private static PingMinigame ping;
    private static InjectMinigame inject;
    private static PartsMinigame parts;

    // loading
    private static int loadStep;
    /**
     * While true, drawFrameAll draws the loading screen in place of the state.
     */
    private static boolean loading;
    private static int loadTicks;

    // message box
    private static String boxText;
    /**
     * Integer.MIN_VALUE marks an OK-only box; a boxNo of -1 means back only closes the box.
     */
    private static int boxYes;
    private static int boxNo;
    /**
     * Texts that wait to be shown, one at a time, as OK boxes once no box is open and loading is
     * over.
     */
    private static final Vector messages = new Vector();

    // per frame
    private static int centeredLines;
    /**
     * Set to 8 on each state change and counted down by drawTransition.
     */
    private static int transitionFrames;

    /**
     * Made once on the main looper; TICK is removed before every post, so at most one tick waits
     * in the queue.
     */
    private static Handler handler;
    private static final Runnable TICK = new Runnable() {
        public void run() {
            tick();
        }
    };

    /** A fade level: 1024 shows the screen fully, lower values darken it; 0 means no fade. */
    static final class Fade {
        int level;
    }

    // ---------------------------------------------------------------- loop

    static void start() {
        // A flag is on only when the value read is exactly "1"; any other value leaves it off.
        chtEnabled = "1".equals(y.a("CHT_ENABLE"));
        glowEnabled = "1".equals(y.a("GLOW_ENABLE"));
        obbeliaEnabled = "1".equals(y.a("OBBELIA_ENABLE"));
        gjEnabled = "1".equals(y.a("GJ_ENABLE"));
        gj2Enabled = "1".equals(y.a("GJ2_ENABLE"));
        TileScroller.enabled = true;
        // a saved profile is there when the store loaded one
        firstRun = !ProfileStore.hasProfile();
        hadError = !firstRun && ProfileStore.instance.completedFlags == null;
        if (!firstRun && !hadError) {
            // the saved sound setting and the story in progress
            boolean[] open = ProfileStore.instance.openFlags;
            // The sound stays on when openFlags is missing or too short; only a true entry at
            // OPEN_SOUND_OFF turns it off.
            SoundManager.soundEnabled = open == null || open.length <= OPEN_SOUND_OFF || !open[OPEN_SOUND_OFF];
            ProfileStore.instance.state = GameScene.resume(ProfileStore.instance);
        }
        // The bottom marker of the return stack, which getLauncherState and popLauncher report as
        // "no launcher".
        returnStates.push(0);
        boxText = null;
        messages.removeAllElements();
        // Clearing the state first makes setState's hub check see no previous state, so nothing is
        // pushed.
        currentState = -1;
        setState(STATE_LOADING);
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Removing any tick that is already queued keeps a second call of start from running two
        // tick chains.
        handler.removeCallbacks(TICK);
        handler.post(TICK);
    }

    static void tick() {
        // The next tick is queued before the work, so a failing update does not stop the loop;
        // while Main.paused is set, nothing is queued and the loop stops until onResume posts
        // again.
        handler.removeCallbacks(TICK);
        if (!Main.paused) {
            handler.postDelayed(TICK, FRAME_MILLIS);
        }
        try {
            // The size is read lazily; until the canvas has one, nothing updates, but the canvas
            // is still invalidated.
            if (screenWidth <= 0) {
                initWindowSize();
            }
            if (screenWidth > 0) {
                latchInput();
                update();
                idleFrames++;
            }
        } catch (Exception ex) {
            logError(ex);
        }
        // The repaint is what runs drawFrameAll, whose tap tests fill pendingAction for the next
        // tick.
        Main.canvas.invalidate();
    }

    // The code posted by a tap on the last frame, else the key code InputHandler posted.
    private static void latchInput() {
        // A tap code from the last frame wins; a key code in InputHandler then waits and is
        // latched on a later tick.
        pendingInput = pendingAction;
        pendingAction = 0;
        if (pendingInput == 0 && InputHandler.pendingAction != 0) {
            pendingInput = InputHandler.pendingAction;
            InputHandler.pendingAction = 0;
        }
    }

    private static void update() {
        // A queued message opens as an OK box only when no box is showing and loading is over.
        if (boxText == null && !messages.isEmpty() && currentState != STATE_LOADING) {
            boxText = (String) messages.elementAt(0);
            messages.removeElementAt(0);
            boxYes = Integer.MIN_VALUE;
            boxNo = -1;
        }
        // While a box shows, it takes the input, and the state is neither entered nor updated.
        if (boxText != null) {
            updateBox();
            return;
        }
        // The first tick after setState only builds the screen; the state updates from the
        // following tick on.
        if (!entered) {
            entered = true;
            enterState(currentState);
            return;
        }
        switch (currentState) {
            case STATE_LOADING:
                updateLoading();
                break;
            case STATE_MAIN_MENU:
                menuCommand(menuScreen.handleInput());
                break;
            case STATE_MINIGAMES:
                miniGameMenu.update();
                break;
            case STATE_NAME_ENTRY:
                // The check on currentState keeps this from overriding a state that handleKey has
                // already set.
                if (nameEntry.handleKey() && currentState == STATE_NAME_ENTRY) {
                    setState(STATE_MAIN_MENU);
                }
                break;
            case STATE_AWARDS:
                if (awardsScreen.updateDetail() && currentState == STATE_AWARDS) {
                    leaveToLauncher();
                }
                break;
            case STATE_COMIC:
                if (comicPlayer.isDone()) {
                    // the comic's end goes back to the menu, or on with the story that played it
                    if (getLauncherState() == STATE_STORY) {
                        advanceSequence();
                    } else if (currentState == STATE_COMIC) {
                        setState(STATE_MAIN_MENU);
                    }
                }
                break;
            case STATE_QUIZ:
                quiz.update();
                break;
            case STATE_DIALOG:
                // the dialog ends on a tap after its last text, or when skipped
                boolean last = quiz.isFinished();
                quiz.update();
                if (pendingInput == 32 || last && (pendingInput == 16 || pendingInput == 64)) {
                    advanceSequence();
                }
                break;
            case STATE_VEINS:
                veins.update();
                break;
            case STATE_MATCH3:
                match3.update();
                break;
            case STATE_RACE:
                race.update();
                break;
            case STATE_PING:
                ping.update();
                break;
            case STATE_INJECT:
                inject.update();
                break;
            case STATE_PARTS:
                parts.update();
                break;
            case STATE_SHOP:
                ShopScreen.update();
                break;
            case STATE_STORY:
                updateStory();
                break;
            case STATE_NEWS:
            case STATE_OPTIONS:
                // Any of the three codes returns to the main menu.
                if (pendingInput == 64 || pendingInput == 16 || pendingInput == 32) {
                    setState(STATE_MAIN_MENU);
                }
                break;
            default:
                break;
        }
    }

    private static void enterState(int state) {
        traceFlow("enter state " + state);
        // isHub(state) is passed to showBanner on every state entry.
        Main.showBanner(isHub(state), false);
        switch (state) {
            case STATE_LOADING:
                loadStep = 0;
                break;
            case STATE_MAIN_MENU:
                // The main menu cuts the return stack down to its bottom marker, so launchers
                // remembered earlier are dropped.
                clearReturnStates();
                menuScreen = new MenuScreen();
                menuScreen.initButtons();
                if (!musicStarted) {
                    musicStarted = true;
                    playSound("music");
                }
                break;
            case STATE_MINIGAMES:
                miniGameMenu = new MiniGameMenu();
                miniGameMenu.init();
                break;
            case STATE_NAME_ENTRY:
                nameEntry = new NameEntryMenu();
                nameEntry.setup(KEYBOARD, fontMain);
                break;
            case STATE_AWARDS:
                awardsScreen = new AwardsScreen();
                awardsScreen.initAwards();
                break;
            case STATE_COMIC:
                // drawFrameAll shows the loading screen in place of the comic until endLoading is
                // called.
                beginLoading();
                comicPlayer = new ComicPlayer();
                comicPlayer.start(comicNumber);
                break;
            case STATE_QUIZ:
                quiz = new QuizDialog();
                quiz.start(CommonUtils.splitLines("quizQuestions"), CommonUtils.splitLines("quizAnswers"));
                break;
            case STATE_DIALOG:
                quiz = new QuizDialog();
                quiz.start(CommonUtils.splitLines(dialogKey), null);
                break;
            case STATE_STORY:
                enterStory();
                break;
            case STATE_VEINS:
                veins = new VeinsBoard();
                veins.startLevel();
                break;
            case STATE_MATCH3:
                match3 = new Match3Board();
                match3.startGame();
                break;
            case STATE_RACE:
                // the race has no count of its own in the top bar
                panelText = "";
                race = new RaceScene();
                race.start();
                break;
            case STATE_PING:
                ping = new PingMinigame();
                ping.initialize();
                break;
            case STATE_INJECT:
                inject = new InjectMinigame();
                inject.init();
                break;
            case STATE_PARTS:
                parts = new PartsMinigame();
                parts.init();
                break;
            case STATE_SHOP:
                ShopScreen.open();
                break;
            case STATE_RENAME:
                beginLoading();
                new RenameProfileTask().run();
                break;
            case STATE_NEWS:
                // Otherwise a two-answer box opens: yes goes to STATE_OPEN_NEWS, which opens
                // exitUrl, and no goes to the main menu.
                if (exitFlag || exitMessage == null) {
                    AppCtrl.context.finish();
                } else {
                    showMenu(exitMessage, STATE_OPEN_NEWS, STATE_MAIN_MENU);
                }
                break;
            default:
                break;
        }
        // Runs after every new screen is built.
        CommonUtils.collectGarbage();
    }

    /**
     * Changes the state; the new state's screen is made on the next tick. A state entered from the
     * main menu, the minigame menu or the story remembers it as the state to return to.
     * STATE_LEAVE returns there (from a hub state it only closes the message box).
     */
    static void setState(int state) {
        traceFlow("setState " + currentState + " -> " + state);
        if (state == STATE_LEAVE) {
            if (isHub(currentState)) {
                return;
            }
            leaveToLauncher();
            return;
        }
        if (state == STATE_BUY_MINIGAMES) {
            // the locked minigames are bought through the SDK billing: the SMS offer buys the chosen one,
            // else the full version (product 0); an unpaid answer is told
            traceEvent("buy minigames");
            // When b returns true with glowEnabled, the code last chosen in MiniGameMenu is
            // unlocked and g is called; a false result queues the notPaid text.
            if (glowEnabled ? ProfileStore.instance.b(MINIGAME_PRODUCT) : ProfileStore.instance.b(0)) {
                if (glowEnabled) {
                    MiniGameMenu.unlockByCode(MiniGameMenu.lastCode);
                    ProfileStore.instance.g();
                }
            } else {
                queueMessage(CommonUtils.getStringFromProperties("notPaid"));
            }
            // A purchase never changes the state.
            return;
        }
        if (state == STATE_NO_OFFER) {
            // no SMS offer to buy the minigames with
            startMenu(CommonUtils.getStringFromProperties("noOffer"), Integer.MIN_VALUE);
            return;
        }
        if (state == STATE_OPEN_NEWS) {
            // the news message's confirm opens its address
            if (exitUrl != null) {
                AppCtrl.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(exitUrl)));
            }
            // After the address is opened, the change goes on as one to the main menu.
            state = STATE_MAIN_MENU;
        }
        // Only a move from a hub to a different state that is not a hub pushes a launcher: main
        // menu to match-3 pushes 1, match-3 to comic pushes nothing, and story to minigame menu
        // pushes nothing.
        if (isHub(currentState) && !isHub(state) && currentState != state) {
            returnStates.push(currentState);
        }
        currentState = state;
        // The new state's screen is built on the next tick, through enterState.
        entered = false;
        transitionFrames = 8;
        // The press that changed the state is dropped, so it cannot act on the new screen.
        resetPressState();
    }

    private static boolean isHub(int state) {
        return state == STATE_MAIN_MENU || state == STATE_MINIGAMES || state == STATE_STORY;
    }

    private static void clearReturnStates() {
        // Pops down to the bottom marker that start pushed.
        while (returnStates.size() > 1) {
            returnStates.pop();
        }
    }

    /** The state that launched the current one (27 while inside the story), 0 for none. */
    static int getLauncherState() {
        // Reports 0 while only the bottom marker is left.
        return returnStates.size() > 1 ? returnStates.peek() : 0;
    }

    private static int popLauncher() {
        // The bottom marker is never popped, and 0 maps to the main menu, so leaving with no
        // launcher goes to the menu.
        int launcher = returnStates.size() > 1 ? returnStates.pop() : 0;
        return launcher == 0 ? STATE_MAIN_MENU : launcher;
    }

    /** Back to the state that launched the current one; a story step that resumes the story is done. */
    static void resumeState() {
        // The story step is marked done before the story is entered again, so the story opens on
        // the next step.
        if (getLauncherState() == STATE_STORY) {
            finishStoryStep();
        }
        leaveToLauncher();
    }

    private static void leaveToLauncher() {
        // Setting -1 first keeps the hub check from pushing the state being left.
        currentState = -1;
        setState(popLauncher());
    }

    /** The current step is done: the story goes on to its next step, else back to the launcher. */
    static void advanceSequence() {
        int launcher = popLauncher();
        if (launcher == STATE_STORY) {
            finishStoryStep();
        }
        // A minigame launched from the minigame menu moves that menu to its next slot, up to 9.
        if (launcher == STATE_MINIGAMES && MiniGameMenu.slotIndex < 9) {
            MiniGameMenu.slotIndex++;
        }
        // As in leaveToLauncher, -1 keeps the state being left from being pushed.
        currentState = -1;
        setState(launcher);
    }

    static int currentLevelIndex() {
        return storyStep;
    }

    private static void menuCommand(int command) {
        switch (command) {
            // -1 means no command this tick.
            case -1:
                return;
            case 6:
                setState(STATE_STORY);
                break;
            case 8:
                setState(STATE_MINIGAMES);
                break;
            case 9:
            case 10:
            case 11:
                // Commands 9, 10 and 11 play comics 1, 2 and 3.
                comicNumber = command - 8;
                setState(STATE_COMIC);
                break;
            case 2:
                setState(STATE_AWARDS);
                break;
            case 1:
                // the player's profile: change the name
                setState(STATE_NAME_ENTRY);
                break;
            case 12:
            case 13:
                // 12 turns the sound on and 13 turns it off; the music is stopped and played
                // again, the choice is stored in openFlags and saved, and the menu is rebuilt.
                SoundManager.soundEnabled = command == 12;
                Main.sound.stopAll(false);
                playSound("music");
                ProfileStore.instance.openFlags[OPEN_SOUND_OFF] = command == 13;
                saveAllProgress();
                menuScreen = new MenuScreen();
                menuScreen.initButtons();
                break;
            case 17:
                AppCtrl.context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(ProfileStore.instance.getLinkUrl())));
                break;
            case 7:
                AppCtrl.context.finish();
                break;
            case 18:
                setState(STATE_SHOP);
                break;
            default:
                // An unknown command is only traced.
                traceEvent("menu command " + command);
                break;
        }
    }

    // ---------------------------------------------------------------- story

    // The scene of the profile's place; a quiz hands back to the story by setState(27), leaving 27 as launcher.
    private static void enterStory() {
        // Remembers whether the stylus was already down when the story opened, so drawStory can
        // drop its release.
        pressDropped = InputHandler.stylusHeld;
        // Pops every STATE_STORY entry at the top, so a quiz that returns with setState(27) leaves
        // no story launcher behind.
        while (getLauncherState() == STATE_STORY) {
            returnStates.pop();
        }
        ProfileStore p = ProfileStore.instance;
        // A new scene starts at the profile's place only while that place is a valid step index.
        if (p.state == null && GameScene.place(p) < GameScene.loadSteps().length) {
            p.state = new GameScene(GameScene.place(p));
        }
        if (p.state != null) {
            storyStep = p.state.step;
        }
    }

    // Confirm plays the step of the player's place; back leaves for the menu. Over, the story begins anew.
    private static void updateStory() {
        GameScene scene = ProfileStore.instance.state;
        if (pendingInput == 64) {
            setState(STATE_MAIN_MENU);
        } else if (pendingInput == 16 || pendingInput == 32) {
            // With the story over, confirming clears the level states, saves and goes back to the
            // menu.
            if (scene == null) {
                ProfileStore.instance.levelStates = new byte[32];
                saveAllProgress();
                setState(STATE_MAIN_MENU);
                return;
            }
            // A step is a space-separated line: "game 3 2" sets slotIndex 2 and state 3 (match-3),
            // "comic 2" plays comic 2, and "dialog key" shows the dialog lines under key.
            String[] step = CommonUtils.splitChar(GameScene.loadSteps()[scene.step], ' ');
            if ("comic".equals(step[0])) {
                comicNumber = CommonUtils.parseIntOrZero(step[1]);
                setState(STATE_COMIC);
            } else if ("dialog".equals(step[0])) {
                dialogKey = step[1];
                setState(STATE_DIALOG);
            } else if ("game".equals(step[0])) {
                MiniGameMenu.slotIndex = CommonUtils.parseIntOrZero(step[2]);
                setState(CommonUtils.parseIntOrZero(step[1]));
            } else if ("parts".equals(step[0])) {
                setState(STATE_PARTS);
            } else if ("awards".equals(step[0])) {
                rewardReady = true;
                setState(STATE_AWARDS);
            }
        }
    }

    // The step played is done: the place moves on and is saved.
    private static void finishStoryStep() {
        ProfileStore p = ProfileStore.instance;
        if (p.state != null) {
            // The finished step is marked 1 in levelStates and the step moves on; past the last
            // step the scene becomes null, which updateStory and drawStory treat as the end of the
            // story.
            p.levelStates[p.state.step] = 1;
            storyStep = ++p.state.step;
            if (p.state.step >= GameScene.loadSteps().length) {
                p.state = null;
            }
            saveAllProgress();
        }
    }

    private static void drawStory(fq g) {
        drawBackdrop(g);
        drawParticles(g);
        GameScene scene = ProfileStore.instance.state;
        drawCenteredText(g, CommonUtils.getStringFromProperties("storyTitle"));
        if (scene == null) {
            drawCenteredText(g, CommonUtils.getStringFromProperties("storyEnd"));
        } else {
            // The step shows one-based: step 0 of 12 steps reads "1/12".
            drawCenteredText(g, (scene.step + 1) + "/" + GameScene.loadSteps().length);
            drawCenteredText(g, CommonUtils.getStringFromProperties("story" + scene.step));
        }
        if (pressDropped) {
            // the release of the press held when the screen opened is no confirm
            pressDropped = InputHandler.stylusHeld;
            touchConsumed = false;
        }
        // The left icon posts 32, which confirms; the right one posts 64, which leaves for the
        // menu.
        drawNavArrows(g, 0, 1);
        // Any tap that no arrow took confirms, as code 16.
        if (touchConsumed) {
            touchConsumed = false;
            pendingAction = 16;
        }
    }

    // ---------------------------------------------------------------- loading

    private static void updateLoading() {
        // Called on every tick, it keeps the loading screen up until endLoading.
        beginLoading();
        switch (loadStep) {
            case 0:
                // The text table is loaded first, so that later steps and the loading screen can
                // read strings from it.
                CommonUtils.properties = CommonUtils.loadProperties(new Hashtable(), "/text_en.dat", '=');
                vitaminsName = CommonUtils.getStringFromProperties("vitaminsName");
                break;
            case 1:
                fontMain = new GlyphFont("/fonts/font0");
                break;
            case 2:
                fontLarge = new GlyphFont("/fonts/font1");
                break;
            case 3:
                fontScore = new GlyphFont("/fonts/font4");
                fontDigits = fontScore;
                fontDigitsAlt = new GlyphFont("/fonts/font4", 0xFF0000);
                break;
            case 4:
                initSprites();
                break;
            default:
                // loaded: a tap or a key continues
                if (pendingInput != 0) {
                    endLoading();
                    setState(firstRun || hadError ? STATE_NAME_ENTRY : STATE_MAIN_MENU);
                }
                return;
        }
        // One resource per tick, so the bar in drawLoading grows between steps.
        loadStep++;
    }

    /** Loads the shared sheets once. */
    static void initSprites() {
        // Each sheet is loaded only while its field is still null.
        if (commonSprites == null) {
            commonSprites = SpriteSheet.loadPreloaded("/common", true);
        }
        if (effectSprites == null) {
            effectSprites = SpriteSheet.loadPreloaded("/effects", true);
        }
    }

    static void beginLoading() {
        loading = true;
        loadTicks = 0;
    }

    static void tickLoading() {
        loadTicks++;
    }

    static void endLoading() {
        loading = false;
    }

    // ---------------------------------------------------------------- profile

    /** After the first name entry the game goes on to the main menu. */
    static void checkProfileStart() {
        setState(STATE_MAIN_MENU);
    }

    /** Fresh data for the current profile. */
    static void resetProfile() {
        ProfileStore p = ProfileStore.instance;
        MiniGameMenu.completedMask = 0;
        MiniGameMenu.unlockedMask = 0;
        Main.showAds = true;
        p.vitaminCount = 0;
        p.timestamp = System.currentTimeMillis();
        p.profileSlot = -1;
        p.mode = 0;
        p.score = 0;
        p.stringValues = null;
        // The profile gets fresh arrays of fixed sizes: 64 open and hint flags, 32 entries per
        // level, 16 counters and shop flags, and AWARD_COUNT award flags; nothing is saved here.
        p.openFlags = new boolean[64];
        p.levelStates = new byte[32];
        p.levelStars = new byte[32];
        p.counters = new int[16];
        p.completedFlags = new boolean[32];
        p.seenFlags = new boolean[32];
        p.visitedFlags = new boolean[32];
        p.unlockedFlags = new boolean[AWARD_COUNT];
        // Award 0 starts unlocked.
        p.unlockedFlags[0] = true;
        p.rewardFlags = new boolean[AWARD_COUNT];
        p.coins = 0;
        p.boughtFlags = new boolean[16];
        p.usedFlags = new boolean[16];
        p.health = 100;
        p.restartCount = 0;
        p.hintFlags = new boolean[64];
        p.state = null;
        storyStep = 0;
    }

    /** Saves the profile; when the store cannot be written the storage error box shows. */
    static void saveAllProgress() {
        // A false result from g runs StorageErrorTask on the UI thread; the caller goes on either
        // way.
        if (!ProfileStore.instance.g()) {
            AppCtrl.context.runOnUiThread(new StorageErrorTask());
        }
    }

    /** Saves the scene in progress under slot record name + slot. */
    static void saveSlot(String name, int slot) {
        // Only the trace gets name and slot; the save itself is saveAllProgress.
        traceSave("slot " + name + slot);
        saveAllProgress();
    }

    static byte[] readAllBytes(DataInputStream in) throws IOException {
        return CommonUtils.readAll(in);
    }

    // ---------------------------------------------------------------- awards

    static void giveAward(int id) {
        ProfileStore p = ProfileStore.instance;
        // A missing or short flag array is grown to AWARD_COUNT entries, or to id + 1 when id is
        // larger, keeping the old flags: id 50 on a 41-entry array gives 51 entries.
        if (p.unlockedFlags == null || p.unlockedFlags.length <= id) {
            boolean[] flags = new boolean[Math.max(AWARD_COUNT, id + 1)];
            if (p.unlockedFlags != null) {
                System.arraycopy(p.unlockedFlags, 0, flags, 0, p.unlockedFlags.length);
            }
            p.unlockedFlags = flags;
        }
        // An award already held does nothing, so repeated calls neither save nor queue a box
        // again.
        if (p.unlockedFlags[id]) {
            return;
        }
        p.unlockedFlags[id] = true;
        traceEvent("award " + id);
        saveAllProgress();
        String[] title = CommonUtils.splitLines("aw" + id);
        // The box shows the first line of the award's text, or the key itself, such as "aw5", when
        // no text is found.
        queueMessage(title != null && title[0] != null ? title[0] : "aw" + id);
    }

    static int getAwardParam(int id) {
        // A linear search of the table; an id not in it gives 0, and award 25 gives 4.
        for (int i = 0; i < AWARD_PARAMS.length; i++) {
            if (AWARD_PARAMS[i][0] == id) {
                return AWARD_PARAMS[i][1];
            }
        }
        return 0;
    }

    static int getAwardParam2(int id) {
        // The same search as getAwardParam, but it returns the third column: award 25 gives 10.
        for (int i = 0; i < AWARD_PARAMS.length; i++) {
            if (AWARD_PARAMS[i][0] == id) {
                return AWARD_PARAMS[i][2];
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- message boxes

    /** A message box: confirming goes to target (Integer.MIN_VALUE: the box only has OK). */
    static void startMenu(String text, int target) {
        // No target for back, so back just closes the box.
        showMenu(text, target, -1);
    }

    /** A message box with two answers: yes goes to yesTarget, no to noTarget (-1: just close). */
    static void showMenu(String text, int yesTarget, int noTarget) {
        // A null text shows an empty box.
        boxText = text == null ? "" : text;
        boxYes = yesTarget;
        boxNo = noTarget;
        // The press that opened the box is dropped, so it cannot answer it.
        resetPressState();
    }

    static void queueMessage(String text) {
        // The text waits until update can open it as an OK box.
        messages.addElement(text);
    }

    static void confirmPurchaseDialog() {
        showMenu(CommonUtils.getStringFromProperties("buyMinigames"), STATE_BUY_MINIGAMES, -1);
    }

    private static void updateBox() {
        int target;
        // Confirm takes the yes target; back takes the no target, or only closes an OK-only box.
        if (pendingInput == 16 || pendingInput == 32) {
            target = boxYes;
        } else if (pendingInput == 64) {
            target = boxYes == Integer.MIN_VALUE ? Integer.MIN_VALUE : boxNo;
        } else {
            return;
        }
        boxText = null;
        // The touch sound plays on every answer.
        playSound("touch");
        // Integer.MIN_VALUE and -1 only close the box; any other target goes to setState, which
        // also handles the special states for buying, leaving and news.
        if (target != Integer.MIN_VALUE && target != -1) {
            setState(target);
        }
    }

    private static void drawBox(fq g) {
        g.a(0);
        // The box is seven eighths of the width: a 480-wide screen gives w 420, a text width of
        // 390 and x 30.
        int w = screenWidth - (screenWidth >> 3);
        AwardItem item = new AwardItem(fontMain, boxText, 0);
        item.setAvailableWidth(w - (screenWidth >> 4));
        int h = item.height + (screenHeight >> 3);
        int x = (screenWidth - w) >> 1;
        int y = (screenHeight - h) >> 1;
        // g.c gets the box's bounds widened by 2 on every side.
        g.c(x - 2, y - 2, w + 4, h + 4);
        commonSprites.drawTiled(g, 8, x, y, w, h, 0);
        item.drawCentre(g, x, y + ((h - item.height) >> 1), w);
        // An OK-only box hides the right icon, so only the confirm icon posts a code.
        drawNavArrows(g, 0, boxYes == Integer.MIN_VALUE ? -1 : 1);
    }

    // ---------------------------------------------------------------- drawing

    /** Paints the current frame: the state, effects, the message box. */
    static void drawFrameAll(fq g) {
        centeredLines = 0;
        // The frame starts with this frame's stylus release; the tap tests below claim it.
        touchConsumed = InputHandler.stylusReleased;
        if (screenWidth <= 0) {
            return;
        }
        g.a(0, 0, screenWidth, screenHeight);
        // The loading screen is drawn while the loading flag is set, in the loading state, or
        // before the main font exists.
        if (loading || currentState == STATE_LOADING || fontMain == null) {
            drawLoading(g);
            return;
        }
        // Until the next tick builds the new state's screen, only the backdrop and any box are
        // drawn.
        if (!entered) {
            drawBackdrop(g);
            if (boxText != null) {
                // a box opened with the state change (the quiz lost) is answered before the state starts
                drawBox(g);
            }
            return;
        }
        if (boxText != null) {
            // the box takes the taps
            boolean tap = touchConsumed;
            touchConsumed = false;
            drawState(g);
            touchConsumed = tap;
            drawBox(g);
        } else {
            drawState(g);
        }
        // EffectPool draws after the state and the box.
        EffectPool.drawAll(g, 0, 0);
        EffectPool.unshareArrays();
    }

    private static void drawState(fq g) {
        switch (currentState) {
            case STATE_MAIN_MENU:
                drawBackdrop(g);
                drawParticles(g);
                menuScreen.drawButtons(g);
                break;
            case STATE_MINIGAMES:
                miniGameMenu.paint(g);
                break;
            case STATE_NAME_ENTRY:
                nameEntry.paint(g);
                break;
            case STATE_AWARDS:
                awardsScreen.drawAwards(g);
                break;
            case STATE_COMIC:
                comicPlayer.render(g);
                break;
            case STATE_QUIZ:
                quiz.paint(g);
                break;
            case STATE_DIALOG:
                drawBackdrop(g);
                quiz.paint(g);
                break;
            case STATE_STORY:
                drawStory(g);
                break;
            case STATE_VEINS:
                veins.render(g);
                break;
            case STATE_MATCH3:
                match3.render(g);
                break;
            case STATE_RACE:
                race.render(g);
                break;
            case STATE_PING:
                ping.draw(g);
                break;
            case STATE_INJECT:
                inject.draw(g);
                break;
            case STATE_PARTS:
                parts.draw(g);
                break;
            case STATE_SHOP:
                ShopScreen.paint(g);
                break;
            default:
                drawBackdrop(g);
                drawParticles(g);
                drawNavArrows(g, -1, 1);
                break;
        }
    }

    private static void drawLoading(fq g) {
        g.a(0x102030);
        g.c(0, 0, screenWidth, screenHeight);
        int steps = 5;
        // In the loading state the steps done are loadStep capped at 5; loading for any other
        // reason, such as a comic or a rename, shows a full bar.
        int done = currentState == STATE_LOADING ? Math.min(loadStep, steps) : steps;
        int w = screenWidth >> 1;
        // The bar's height is a thirty-second of the screen height, at least 6.
        int h = Math.max(6, screenHeight >> 5);
        int x = (screenWidth - w) >> 1;
        int y = centerY + h;
        g.a(0x405060);
        g.c(x, y, w, h);
        g.a(0x60C0FF);
        // The fill grows with the steps done: on a 480-wide screen the bar is 240, and after 2
        // steps the fill is 96.
        g.c(x, y, w * done / steps, h);
        if (fontMain != null) {
            fontMain.drawString(g, CommonUtils.getStringFromProperties("loading"), centerX, centerY - h, 3);
        }
        // The continue prompt shows only after all five steps; any tap not yet claimed then
        // becomes code 16, which updateLoading reads.
        if (currentState == STATE_LOADING && loadStep >= steps && fontMain != null) {
            fontMain.drawString(g, CommonUtils.getStringFromProperties("PRESS_ON_SCREEN_TO_CONTINUE"), centerX,
                    y + h * 3, 3);
            if (touchConsumed) {
                touchConsumed = false;
                pendingAction = 16;
            }
        }
    }

    /** The transition overlay: a fade after each state change and the menus' fade level. */
    static void drawTransition(fq g) {
        int alpha = 0;
        if (transitionFrames > 0) {
            // The count is lowered here, on each draw, so for the 8 frames after a state change
            // the alpha is 255, 223, 191, 159, 127, 95, 63 and 31.
            alpha = transitionFrames * 255 / 8;
            transitionFrames--;
        }
        int level = menuFade.level;
        if (level > 0 && level < 1024) {
            // A menu fade level of 512 gives alpha 128; the stronger of the two darkenings wins.
            alpha = Math.max(alpha, (1024 - level) >> 2);
        }
        if (alpha > 0 && screenWidth > 0) {
            int[] row = new int[screenWidth];
            // The alpha goes into the top byte of a pixel whose colour bits are all zero.
            int pixel = Math.min(alpha, 255) << 24;
            for (int i = 0; i < row.length; i++) {
                row[i] = pixel;
            }
            for (int y = 0; y < screenHeight; y++) {
                // The same row is drawn once for every line of the screen.
                g.a(row, 0, screenWidth, 0, y, screenWidth, 1, true);
            }
        }
    }

    static void drawBackdrop(fq g) {
        g.a(0x1E3A5A);
        g.c(0, 0, screenWidth, screenHeight);
        g.a(0x24466C);
        // The lower part starts at screenHeight >> 1 and takes the rest, so an odd height of 801
        // splits into 400 and 401 rows.
        g.c(0, screenHeight >> 1, screenWidth, screenHeight - (screenHeight >> 1));
    }

    /** Slowly rising specks over the backdrop. */
    static void drawParticles(fq g) {
        g.a(0x7FA8D0);
        // At least 2 pixels; a 480-wide screen gives 3.
        int size = Math.max(2, screenWidth / 160);
        for (int i = 0; i < 24; i++) {
            // Each of the 24 specks gets a fixed hash of its index, so only idleFrames moves them
            // between frames.
            int seed = CommonUtils.mixHash(i + 1);
            int x = (seed & 0x7FFF) % screenWidth;
            // Each speck rises at 1 to 3 pixels per tick.
            int speed = 1 + (seed >>> 16) % 3;
            // The offset modulo the height lies in 0..height-1, so y runs from height down to 1
            // and then wraps back to the bottom.
            int y = screenHeight - ((((seed >>> 8) & 0x7FFF) + idleFrames * speed) % screenHeight);
            g.c(x, y, size, size);
        }
    }

    /** Text in the middle of the screen; each call of a frame goes on the next line. */
    static void drawCenteredText(fq g, String text) {
        if (text == null || fontMain == null) {
            return;
        }
        int lh = fontMain.getLineHeight();
        // Each line lies 1.5 line heights below the one before: with a line height of 20 the lines
        // are at centerY, +30 and +60.
        int y = centerY + centeredLines * (lh + (lh >> 1));
        // The rectangle behind the text is as wide as the text plus one line height, half on each
        // side.
        int w = fontMain.stringWidth(text) + lh;
        g.a(0x000000);
        g.c(centerX - (w >> 1), y - (lh >> 1) - 2, w, lh + 4);
        fontMain.drawString(g, text, centerX, y, 3);
        centeredLines++;
    }

    /** A rectangle outline; style picks the colour. */
    static void drawFrame(fq g, int x, int y, int w, int h, int style) {
        int[] colours = {0xFFFFFF, 0xFFD040, 0x40FF60, 0xFF4040, 0x40A0FF, 0xFFFF00};
        // The style wraps around the six colours: style 7 picks the second one.
        g.a(colours[style % colours.length]);
        // The line is at least 2 pixels thick: 640 wide gives 2, 960 gives 3.
        int t = Math.max(2, screenWidth / 320);
        g.c(x, y, w, t);
        g.c(x, y + h - t, w, t);
        g.c(x, y, t, h);
        g.c(x + w - t, y, t, h);
    }

    /**
     * A box from nine frames of a sheet, base .. base+8: corners, edges tiled along the sides,
     * centre tiled. openBottom leaves out the bottom row, openTop the top row.
     */
    static void drawNinePatch(fq g, int x, int y, int w, int h, SpriteSheet sheet, int base, boolean openBottom,
            boolean openTop) {
        // Only the widths of frames base and base+2 and the heights of base+1 and base+7 size the
        // border; +3 to +5 form the middle row and +6 to +8 the bottom row.
        int lw = sheet.getWidth(base);
        int rw = sheet.getWidth(base + 2);
        int th = openTop ? 0 : sheet.getHeight(base + 1);
        int bh = openBottom ? 0 : sheet.getHeight(base + 7);
        // When the box is smaller than its borders, the centre shrinks to 0 rather than going
        // negative.
        int cw = Math.max(0, w - lw - rw);
        int ch = Math.max(0, h - th - bh);
        sheet.drawTiled(g, base + 4, x + lw, y + th, cw, ch, 0);
        sheet.drawTiled(g, base + 3, x, y + th, lw, ch, 0);
        sheet.drawTiled(g, base + 5, x + w - rw, y + th, rw, ch, 0);
        if (!openTop) {
            sheet.drawTiled(g, base, x, y, lw, th, 0);
            sheet.drawTiled(g, base + 1, x + lw, y, cw, th, 0);
            sheet.drawTiled(g, base + 2, x + w - rw, y, rw, th, 0);
        }
        if (!openBottom) {
            sheet.drawTiled(g, base + 6, x, y + h - bh, lw, bh, 0);
            sheet.drawTiled(g, base + 7, x + lw, y + h - bh, cw, bh, 0);
            sheet.drawTiled(g, base + 8, x + w - rw, y + h - bh, rw, bh, 0);
        }
    }

    /**
     * The soft-button icons at the bottom corners (-1 hides one); a tap on the left posts 32, on the
     * right 64.
     */
    static void drawNavArrows(fq g, int leftIcon, int rightIcon) {
        int margin = screenWidth >> 7;
        // A tap counts only when drawFrame returns true and the release is still unclaimed; the
        // left icon is tested first, and icon n draws frame 2 + n.
        if (leftIcon >= 0 && commonSprites.drawFrame(g, 2 + leftIcon, margin, screenHeight - margin, 0, 36)
                && touchConsumed) {
            touchConsumed = false;
            pendingAction = 32;
        }
        if (rightIcon >= 0 && commonSprites.drawFrame(g, 2 + rightIcon, screenWidth - margin, screenHeight - margin, 0, 40)
                && touchConsumed) {
            touchConsumed = false;
            pendingAction = 64;
        }
    }

    static int getPanelHeight() {
        // The height of sheet frame 7 once the sheets are loaded, else a twelfth of the screen
        // height.
        return commonSprites != null ? commonSprites.getHeight(7) : screenHeight / 12;
    }

    /** The top bar: panelText on the left, the countdown in the middle, a back button if asked. */
    static void drawTopBar(fq g, boolean backButton) {
        int h = getPanelHeight();
        commonSprites.drawTiled(g, 7, 0, 0, screenWidth, h, 0);
        if (panelText != null) {
            fontScore.drawString(g, panelText, screenWidth >> 5, h >> 1, 6);
        }
        if (countdown.label != null) {
            fontScore.drawString(g, countdown.label, centerX, h >> 1, 3);
        }
        // The back button is frame 3 drawn at the top-right corner, and posts 64 like the right
        // arrow.
        if (backButton && commonSprites.drawFrame(g, 3, screenWidth, 0, 0, 24) && touchConsumed) {
            touchConsumed = false;
            pendingAction = 64;
        }
    }

    // ---------------------------------------------------------------- input

    /** Drops the press of this frame: its press/release flags and the drag gathered so far. */
    static void resetPressState() {
        // Called on every state change and every new box, so a press that did one of these does
        // nothing more.
        InputHandler.stylusPressed = false;
        InputHandler.stylusReleased = false;
        InputHandler.dragDeltaX = 0;
        InputHandler.dragDeltaY = 0;
    }

    /** Forgets the held keys. */
    static void releaseKeys() {
        InputHandler.upHeld = false;
        InputHandler.downHeld = false;
        InputHandler.leftHeld = false;
        InputHandler.rightHeld = false;
        InputHandler.fireHeld = false;
        InputHandler.anyKeyHeld = false;
    }

    /**
     * True while the held stylus has moved beyond the slop from where it went down: the press is a
     * drag, not a tap. The point follows the stylus, clamped to the given margins of the screen.
     */
    static boolean moveTouchPoint(Fade p, int left, int top, int right, int bottom, int slopX, int slopY) {
        // With a slop of 10, a stylus held 11 pixels to the right of where it went down counts as
        // a drag, and one held 10 pixels away does not.
        if (!InputHandler.stylusHeld) {
            return false;
        }
        int x = CommonUtils.clamp(InputHandler.lastX, left, screenWidth - right);
        int y = CommonUtils.clamp(InputHandler.lastY, top, screenHeight - bottom);
        return Math.abs(x - InputHandler.stylusX) > slopX || Math.abs(y - InputHandler.stylusY) > slopY;
    }

    // ---------------------------------------------------------------- screen

    static void initWindowSize() {
        // tick calls this lazily until the canvas reports a positive width.
        screenWidth = Main.canvas.getWidth();
        screenHeight = Main.canvas.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        tileSize = Math.min(screenWidth, screenHeight) / 10;
        textWidth = screenWidth / 20;
    }

    static int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 10 dp gives 15 px.
        return Math.round(dp * AppCtrl.context.getResources().getDisplayMetrics().density);
    }

    /** The folder of the art made for this screen height. */
    static String pickResFolder() {
        // A height of 600 and up picks /r100, 480 to 599 picks /r075, 320 to 479 picks /r050, and
        // anything smaller picks /r0375.
        return screenHeight >= 600 ? "/r100" : screenHeight >= 480 ? "/r075" : screenHeight >= 320 ? "/r050" : "/r0375";
    }

    static String getResFolder() {
        return pickResFolder();
    }

    static String replaceAll(String text, String token, String replacement) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        // The scan goes left to right and never reads the inserted text again: replacing "a" with
        // "aa" in "aba" gives "aabaa".
        for (int at = text.indexOf(token); at >= 0; at = text.indexOf(token, from)) {
            out.append(text.substring(from, at)).append(replacement);
            from = at + token.length();
        }
        return out.append(text.substring(from)).toString();
    }

    // ---------------------------------------------------------------- pause

    static void onPause() {
        if (Main.sound != null) {
            // stopAll is given true here, while the sound toggle in menuCommand gives false.
            Main.sound.stopAll(true);
        }
        if (handler != null) {
            // With the tick removed, nothing updates until onResume posts it again.
            handler.removeCallbacks(TICK);
        }
    }

    /** Called when the game shows again: the loop and the music go on. */
    static void onResume() {
        if (musicStarted) {
            // The music plays again only if it was started before the pause.
            playSound("music");
        }
        if (handler != null) {
            // Removing before posting keeps a single tick chain even when a tick is still queued.
            handler.removeCallbacks(TICK);
            handler.post(TICK);
        }
        Main.showBanner(isHub(currentState), true);
    }

    // ---------------------------------------------------------------- sound

    static String[] soundFiles() {
        // Index i of the file list matches index i of SOUND_NAMES, which playSound hands to
        // Main.sound: "touch" is index 1 and /sounds/touch.wav.
        String[] files = new String[SOUND_NAMES.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = "/sounds/" + SOUND_NAMES[i] + ".wav";
        }
        return files;
    }

    static void playSound(String name) {
        for (int i = 0; i < SOUND_NAMES.length; i++) {
            if (SOUND_NAMES[i].equals(name)) {
                if (Main.sound != null) {
                    Main.sound.playSound(i, 0);
                }
                return;
            }
        }
        // An unknown name plays nothing and is only traced.
        traceEvent("no sound " + name);
    }

    // ---------------------------------------------------------------- traces

    static void traceEvent(String s) {
        // All traces use the "game" log tag, each with its own prefix, at debug level.
        Log.d("game", "event " + s);
    }

    static void traceFlow(String s) {
        Log.d("game", "flow " + s);
    }

    static void traceLoad(String s) {
        Log.d("game", "load " + s);
    }

    static void traceSave(String s) {
        Log.d("game", "save " + s);
    }

    static void traceSaveStep(String s) {
        Log.d("game", "save step " + s);
    }

    static void traceUi(String s) {
        // Traces for the UI go out at the verbose level.
        Log.v("game", "ui " + s);
    }

    static void logError(Throwable t) {
        // Errors are logged with their stack trace.
        Log.e("game", "error", t);
    }
}
