/*
 * Runs a paddle-and-ball minigame between the player at the bottom of a 100x100 fixed-point field
 * and a computer opponent at the top; the first side to three goals wins. initialize sizes the
 * field to the screen and loads sprites. resetBall places everyone and reads six tuning values for
 * the level in MiniGameMenu.slotIndex. update advances physics, input and the phase machine once
 * per tick, and draw converts field units to pixels and shows phase text and the score. phase is 0
 * waiting to serve, 1 rally, 2 or 3 a pause after a player or opponent goal, 4 player won, 5
 * opponent won.
 */
import com.herocraft.sdk.android.fq;

class PingMinigame {
    private int phase = 0;
    /**
     * Ticks of input lockout after a goal; set to 20 and counted down in update.
     */
    private int pauseTimer = 0;
    private SpriteSheet raceSprite;
    /**
     * Fixed-point field units per screen pixel on each axis, so a pixel position is units divided
     * by this value.
     */
    private int unitsPerPixelX;
    private int unitsPerPixelY;
    private int marginX;
    private int marginY;
    private SpriteSheet pingSprite;
    private SpriteSheet pointsSprite;
    /**
     * Points animation frames restart at 0 when draw sees that the goal count differs from
     * shownPlayerGoals/shownEnemyGoals.
     */
    private int playerPointsFrame;
    private int shownPlayerGoals;
    private int enemyPointsFrame;
    private int shownEnemyGoals;
    /**
     * Ball diameter of 11 units, plus its half and quarter, reused as paddle reach, wall margin
     * and the opponent's dead zone.
     */
    private int ballSize;
    private int halfBall;
    private int quarterBall;
    private int playerX;
    private int playerY;
    private int playerVelX;
    /**
     * Player animation sequence: 1 swing, 2 moving, 3 idle; the opponent uses 4, 5 and 6 the same
     * way.
     */
    private int playerState;
    private int playerFrame;
    private int playerGoals;
    private int enemyX;
    private int enemyY;
    private int enemyVelX;
    private int enemyState;
    private int enemyFrame;
    private int enemyGoals;
    private int pingFrame;
    private int ballX;
    private int ballY;
    /**
     * Ball direction in degrees, kept in [0, 360). y grows toward the player, so angles between
     * 180 and 360 carry the ball toward the opponent.
     */
    private int angle;
    private int maxX;
    private int maxY;
    /**
     * Ball speed in field units per tick, raised by speedGain on each player hit and capped at 5.
     */
    private int speed;
    private int speedGain;
    private final int fixedDelay;
    private int accel;
    private int maxVel;
    private int enemyAccel;
    private int enemyMaxVel;
    /**
     * Six values per level, in the order resetBall reads them: speed, speedGain, enemyAccel,
     * enemyMaxVel, accel, maxVel. The 60 entries cover slotIndex 0 to 9. Across the levels the
     * serve speed rises from 1.5 to 3 and the opponent's top speed from 1 to 2, while the player's
     * acceleration falls from 1 to 0.25.
     */
    static final int[] levelParams = new int[]{
        CommonUtils.fixedDiv(6, 4),
        CommonUtils.fixedDiv(1, 10),
        CommonUtils.fixedDiv(1, 9),
        CommonUtils.fixedDiv(5, 5),
        CommonUtils.fixedDiv(8, 8),
        CommonUtils.fixedDiv(6, 4),
        CommonUtils.fixedDiv(7, 4),
        CommonUtils.fixedDiv(1, 9),
        CommonUtils.fixedDiv(2, 9),
        CommonUtils.fixedDiv(6, 5),
        CommonUtils.fixedDiv(8, 8),
        CommonUtils.fixedDiv(6, 4),
        CommonUtils.fixedDiv(8, 4),
        CommonUtils.fixedDiv(1, 9),
        CommonUtils.fixedDiv(3, 9),
        CommonUtils.fixedDiv(6, 5),
        CommonUtils.fixedDiv(7, 8),
        CommonUtils.fixedDiv(7, 4),
        CommonUtils.fixedDiv(8, 4),
        CommonUtils.fixedDiv(1, 8),
        CommonUtils.fixedDiv(4, 9),
        CommonUtils.fixedDiv(7, 5),
        CommonUtils.fixedDiv(6, 8),
        CommonUtils.fixedDiv(8, 4),
        CommonUtils.fixedDiv(9, 4),
        CommonUtils.fixedDiv(1, 8),
        CommonUtils.fixedDiv(5, 9),
        CommonUtils.fixedDiv(7, 5),
        CommonUtils.fixedDiv(5, 8),
        CommonUtils.fixedDiv(8, 4),
        CommonUtils.fixedDiv(9, 4),
        CommonUtils.fixedDiv(1, 8),
        CommonUtils.fixedDiv(6, 9),
        CommonUtils.fixedDiv(8, 5),
        CommonUtils.fixedDiv(4, 8),
        CommonUtils.fixedDiv(9, 4),
        CommonUtils.fixedDiv(10, 4),
        CommonUtils.fixedDiv(1, 7),
        CommonUtils.fixedDiv(7, 9),
        CommonUtils.fixedDiv(8, 5),
        CommonUtils.fixedDiv(3, 8),
        CommonUtils.fixedDiv(9, 4),
        CommonUtils.fixedDiv(10, 4),
        CommonUtils.fixedDiv(1, 7),
        CommonUtils.fixedDiv(8, 9),
        CommonUtils.fixedDiv(9, 5),
        CommonUtils.fixedDiv(3, 8),
        CommonUtils.fixedDiv(9, 4),
        CommonUtils.fixedDiv(11, 4),
        CommonUtils.fixedDiv(1, 6),
        CommonUtils.fixedDiv(9, 9),
        CommonUtils.fixedDiv(9, 5),
        CommonUtils.fixedDiv(2, 8),
        CommonUtils.fixedDiv(10, 4),
        CommonUtils.fixedDiv(12, 4),
        CommonUtils.fixedDiv(1, 6),
        CommonUtils.fixedDiv(9, 9),
        CommonUtils.fixedDiv(10, 5),
        CommonUtils.fixedDiv(2, 8),
        CommonUtils.fixedDiv(10, 4)
    };

    /**
     * These defaults are replaced by resetBall, which initialize calls.
     */
    PingMinigame() {
        this.speedGain = CommonUtils.fixedDiv(1, 6);
        this.fixedDelay = 60;
        this.accel = CommonUtils.fixedDiv(1, 4);
        this.maxVel = CommonUtils.fixedDiv(6, 2);
        this.enemyAccel = CommonUtils.fixedDiv(1, 4);
        this.enemyMaxVel = CommonUtils.fixedDiv(4, 2);
    }

    /**
     * Must run before draw or update, because it sets the scale factors, the sprites and the first
     * ball.
     */
    void initialize() {
        this.marginX = 20;
        this.marginY = 20;
        // Example: an 840-pixel-wide screen leaves 800 pixels inside the 20-pixel margins, so one
        // pixel is 0.125 units and the field centre at 50 units is pixel 400.
        this.unitsPerPixelX = CommonUtils.fixedDiv(100, GameController.screenWidth - (this.marginX << 1));
        this.unitsPerPixelY = CommonUtils.fixedDiv(100, GameController.screenHeight - (this.marginY << 1));
        // Compares the screen to a 1280x800 reference on each axis and sizes the sprites by the
        // tighter axis. Example 800x480: 62 against 60, so the sprites scale as 480 against 800.
        int spriteWidth = (GameController.screenWidth * 100) / 1280;
        int spriteHeight = (GameController.screenHeight * 100) / 800;
        int loadWidth = spriteWidth < spriteHeight ? GameController.screenWidth : GameController.screenHeight;
        int loadHeight = spriteWidth < spriteHeight ? 1280 : 800;
        this.raceSprite = SpriteSheet.loadSized("/raceA", loadWidth, loadHeight, true);
        this.pingSprite = SpriteSheet.loadSized("/ping05", loadWidth, loadHeight, true);
        this.pointsSprite = SpriteSheet.loadSized("/ping_points", loadWidth, loadHeight, true);
        this.enemyGoals = 0;
        this.playerGoals = 0;
        this.ballSize = CommonUtils.intToFixed(11);
        this.halfBall = this.ballSize >> 1;
        this.quarterBall = this.ballSize >> 2;
        this.maxX = CommonUtils.intToFixed(100);
        this.maxY = CommonUtils.intToFixed(100);
        resetBall();
        this.phase = 0;
        Main.trackPage("/minigames/ping/" + MiniGameMenu.slotIndex);
    }

    /**
     * Ball height in pixels; each paddle is drawn half of it below its field position.
     */
    void draw(fq g) {
        int ballScreenHeight = CommonUtils.fixedToInt(CommonUtils.fixedDiv(this.ballSize, this.unitsPerPixelY));
        this.raceSprite.drawTiled(g, 11, 0, 0, GameController.screenWidth, GameController.screenHeight, 0);
        RaceScene.drawSpriteRow(this.raceSprite, g, null, this.marginX, 0, true, 0);
        RaceScene.drawSpriteRow(this.raceSprite, g, null, this.marginX, 0, true, 1);
        RaceScene.drawSpriteRow(this.raceSprite, g, null, GameController.screenWidth - this.marginX, 0, false, 0);
        RaceScene.drawSpriteRow(this.raceSprite, g, null, GameController.screenWidth - this.marginX, 0, false, 1);
        // g.a receives the margins here and their negation after the sprites, so field positions
        // are drawn inside the margins; the two calls must stay paired.
        g.a(this.marginX, this.marginY);
        int ballDrawX = CommonUtils.fixedToInt(CommonUtils.fixedDiv(this.ballX, this.unitsPerPixelX));
        int ballDrawY = CommonUtils.fixedToInt(CommonUtils.fixedDiv(this.ballY, this.unitsPerPixelY));
        this.pingSprite.drawFrame(g, 0, ballDrawX, ballDrawY, this.pingFrame, 0);
        // Each sprite loops its animation one frame per draw. update relies on the swing frame
        // wrapping back to 0 to know a swing has finished.
        this.pingFrame++;
        if (this.pingFrame >= this.pingSprite.getFrameCount(0)) {
            this.pingFrame = 0;
        }
        int playerDrawX = CommonUtils.fixedToInt(CommonUtils.fixedDiv(this.playerX, this.unitsPerPixelX));
        int playerDrawY = CommonUtils.fixedToInt(CommonUtils.fixedDiv(this.playerY, this.unitsPerPixelY));
        this.pingSprite.drawFrame(g, this.playerState, playerDrawX, (ballScreenHeight >> 1) + playerDrawY, this.playerFrame, 0);
        this.playerFrame++;
        if (this.playerFrame >= this.pingSprite.getFrameCount(this.playerState)) {
            this.playerFrame = 0;
        }
        int enemyDrawX = CommonUtils.fixedToInt(CommonUtils.fixedDiv(this.enemyX, this.unitsPerPixelX));
        int enemyDrawY = CommonUtils.fixedToInt(CommonUtils.fixedDiv(this.enemyY, this.unitsPerPixelY));
        this.pingSprite.drawFrame(g, this.enemyState, enemyDrawX, (ballScreenHeight >> 1) + enemyDrawY, this.enemyFrame, 0);
        this.enemyFrame++;
        if (this.enemyFrame >= this.pingSprite.getFrameCount(this.enemyState)) {
            this.enemyFrame = 0;
        }
        g.a(-this.marginX, -this.marginY);
        switch (this.phase) {
            case 0:
                GameController.fontMain.drawString(g, CommonUtils.getStringFromProperties("tapToStart"), GameController.centerX, GameController.centerY, 3);
                break;
            case 1:
            default:
                break;
            case 2:
                GameController.fontMain.drawString(g, CommonUtils.getStringFromProperties("pingPlayerGoal"), GameController.centerX, GameController.centerY, 3);
                break;
            case 3:
                GameController.fontMain.drawString(g, CommonUtils.getStringFromProperties("pingEnemyGoal"), GameController.centerX, GameController.centerY, 3);
                break;
            case 4:
                {
                    String playerWin = CommonUtils.getStringFromProperties("pingPlayerWin") + " " + CommonUtils.getStringFromProperties("PRESS_ON_SCREEN_TO_CONTINUE");
                    GameController.fontMain.drawString(g, playerWin, GameController.centerX, GameController.centerY, 3);
                    break;
                }
            case 5:
                {
                    String enemyWin = CommonUtils.getStringFromProperties("pingEnemyWin") + " " + CommonUtils.getStringFromProperties("PRESS_ON_SCREEN_TO_CONTINUE");
                    GameController.fontMain.drawString(g, enemyWin, GameController.centerX, GameController.centerY, 3);
                    break;
                }
        }
        // A change in either score restarts that side's points animation from frame 0.
        if (this.shownPlayerGoals != this.playerGoals) {
            this.shownPlayerGoals = this.playerGoals;
            this.playerPointsFrame = 0;
        }
        if (this.shownEnemyGoals != this.enemyGoals) {
            this.shownEnemyGoals = this.enemyGoals;
            this.enemyPointsFrame = 0;
        }
        int hudCenterX = this.pointsSprite.getWidth(0) >> 1;
        int hudY = GameController.screenHeight;
        this.pointsSprite.drawFrame(g, 0, hudCenterX, hudY, 0, 0);
        // Player goals 0 to 3 use sequences 1 to 4 and opponent goals use 5 to 8. Each frame
        // climbs to the last frame of sequence 1 or 5 and then holds there.
        this.pointsSprite.drawFrame(g, this.shownPlayerGoals + 1, hudCenterX, hudY, this.playerPointsFrame, 0);
        this.pointsSprite.drawFrame(g, this.shownEnemyGoals + 5, hudCenterX, hudY, this.enemyPointsFrame, 0);
        if (this.pointsSprite.getFrameCount(1) - 1 > this.playerPointsFrame) {
            this.playerPointsFrame++;
        }
        if (this.pointsSprite.getFrameCount(5) - 1 > this.enemyPointsFrame) {
            this.enemyPointsFrame++;
        }
        GameController.resetPressState();
    }

    /**
     * Puts both paddles at the centre of their lines (player y 98, opponent y 2) and stops them.
     * Parks the ball 11 units above the player, aimed between 210 and 330 degrees, toward the
     * opponent. The level's tuning is reloaded too, so any speed gained during a rally is lost
     * after each goal.
     */
    void resetBall() {
        this.playerX = CommonUtils.intToFixed(50);
        this.playerY = CommonUtils.intToFixed(98);
        this.enemyX = CommonUtils.intToFixed(50);
        this.enemyY = CommonUtils.intToFixed(2);
        this.enemyVelX = 0;
        this.playerVelX = 0;
        this.playerState = 3;
        this.enemyState = 6;
        this.enemyFrame = 0;
        this.playerFrame = 0;
        this.ballX = CommonUtils.intToFixed(50);
        this.ballY = this.playerY - this.ballSize;
        this.angle = CommonUtils.randomInRange(-60, 60) + 270;
        // six tuning values per level
        int levelBase = MiniGameMenu.slotIndex * 6;
        this.speed = levelParams[0 + levelBase];
        this.speedGain = levelParams[1 + levelBase];
        this.enemyAccel = levelParams[2 + levelBase];
        this.enemyMaxVel = levelParams[3 + levelBase];
        this.accel = levelParams[4 + levelBase];
        this.maxVel = levelParams[5 + levelBase];
    }

    /**
     * One tick, in priority order: debugOverlay skips ahead, input 64 opens the menu, phases 1, 4
     * and 5 go to rally or end-of-match handling, and phases 0, 2 and 3 wait out pauseTimer and
     * then a key or touch to serve.
     */
    void update() {
        int touchY;
        if (InputHandler.debugOverlay) {
            InputHandler.debugOverlay = false;
            GameController.advanceSequence();
        } else if (GameController.pendingInput == 64) {
            GameController.startMenu(CommonUtils.getStringFromProperties("toMenu"), 100);
        } else if (this.phase != 0 && this.phase != 3 && this.phase != 2) {
            if (this.phase != 4 && this.phase != 5) {
                // Moves the ball by speed along the angle, then handles the first edge crossed.
                // Side walls mirror the angle, so 300 becomes -120, normalised to 240. Past the
                // top or bottom the ball must travel 44 more units (four balls) before a goal
                // counts, and until then it keeps flying.
                this.ballX += CommonUtils.fixedMul(this.speed, CommonUtils.cosine(this.angle));
                this.ballY += CommonUtils.fixedMul(this.speed, CommonUtils.sine(this.angle));
                if (this.ballX < 0 || this.ballX > this.maxX || this.ballY < 0 || this.ballY > this.maxY) {
                    if (this.ballX < 0) {
                        this.ballX = 0;
                        this.angle = 180 - this.angle;
                    } else if (this.ballX > this.maxX) {
                        this.ballX = this.maxX;
                        this.angle = 180 - this.angle;
                    } else if (this.ballY < -(this.ballSize << 2)) {
                        resetBall();
                        this.phase = 2;
                        this.playerGoals++;
                        this.pauseTimer = 20;
                        if (this.playerGoals >= 3) {
                            this.phase = 4;
                            GameController.playSound("win_ping");
                            if (this.enemyGoals == 0) {
                                GameController.giveAward(38);
                            }
                            if (MiniGameMenu.slotIndex >= 9) {
                                GameController.giveAward(39);
                            }
                        } else {
                            GameController.playSound("goal_1");
                        }
                    } else if (this.ballY > this.maxY + (this.ballSize << 2)) {
                        resetBall();
                        this.phase = 3;
                        this.enemyGoals++;
                        this.pauseTimer = 20;
                        if (this.enemyGoals >= 3) {
                            this.phase = 5;
                            GameController.playSound("x_goal_3");
                        } else {
                            GameController.playSound("x_goal_1");
                        }
                    }
                    // Normalising keeps the opponent's angle > 180 test meaningful after wall
                    // mirroring.
                    while (this.angle < 0) {
                        this.angle += 360;
                    }
                    while (this.angle >= 360) {
                        this.angle -= 360;
                    }
                }
                boolean moveRight = false;
                boolean moveLeft = false;
                // Converts the touch to field units. If the current velocity would carry the
                // paddle past the touch point this tick, the paddle snaps to it and stops;
                // otherwise a touch in the lower half of the field steers it. Example: x 40,
                // velocity -3, touch 38: the next position 37 passes 38, so x becomes 38.
                if (InputHandler.stylusHeld) {
                    int touchX = CommonUtils.fixedMul(this.unitsPerPixelX, CommonUtils.intToFixed(InputHandler.lastX - this.marginX));
                    touchY = CommonUtils.fixedMul(this.unitsPerPixelY, CommonUtils.intToFixed(InputHandler.lastY - this.marginY));
                    if ((this.playerVelX >= 0 || this.playerX + this.playerVelX >= touchX || touchX > this.playerX) && (this.playerVelX <= 0 || this.playerX + this.playerVelX <= touchX || touchX < this.playerX)) {
                        if (touchX >= 0 && touchX <= CommonUtils.intToFixed(100) && touchY >= CommonUtils.intToFixed(100) >> 1 && touchY <= CommonUtils.intToFixed(100)) {
                            moveLeft = touchX < this.playerX;
                            moveRight = touchX > this.playerX;
                        }
                    } else {
                        this.playerX = touchX;
                        this.playerVelX = 0;
                        moveLeft = false;
                        moveRight = false;
                    }
                }
                // From rest, the first tick applies twice the acceleration for a quicker start.
                // With no input, the velocity decays by accel toward 0 without changing sign.
                if (InputHandler.leftHeld || moveLeft) {
                    if (this.playerVelX == 0) {
                        this.playerVelX -= this.accel;
                    }
                    this.playerVelX -= this.accel;
                } else if (InputHandler.rightHeld || moveRight) {
                    if (this.playerVelX == 0) {
                        this.playerVelX += this.accel;
                    }
                    this.playerVelX += this.accel;
                } else if (this.playerVelX > 0) {
                    this.playerVelX -= this.accel;
                    if (this.playerVelX < 0) {
                        this.playerVelX = 0;
                    }
                } else if (this.playerVelX < 0) {
                    this.playerVelX += this.accel;
                    if (this.playerVelX > 0) {
                        this.playerVelX = 0;
                    }
                }
                this.playerX += this.playerVelX;
                // Edges stop the paddle half a ball from the wall and bounce it back at half
                // speed; the cap at maxVel applies after that.
                if (this.playerX - this.halfBall < 0) {
                    this.playerX = this.halfBall;
                    this.playerVelX = -(this.playerVelX >> 1);
                }
                if (this.playerX + this.halfBall > this.maxX) {
                    this.playerX = this.maxX - this.halfBall;
                    this.playerVelX = -(this.playerVelX >> 1);
                }
                if (this.playerVelX < -this.maxVel) {
                    this.playerVelX = -this.maxVel;
                }
                if (this.playerVelX > this.maxVel) {
                    this.playerVelX = this.maxVel;
                }
                // A swing (state 1) lasts until its animation wraps to frame 0 in draw. Otherwise
                // the state follows movement, 2 while moving and 3 when stopped, and changes only
                // on a switch so the animation is not restarted every tick.
                if (this.playerState == 1 && this.playerFrame == 0) {
                    this.playerState = 3;
                    this.playerFrame = 0;
                }
                if (this.playerState != 1) {
                    if (this.playerState == 2 || this.playerVelX == 0) {
                        if (this.playerState != 3 && this.playerVelX == 0) {
                            this.playerState = 3;
                            this.playerFrame = 0;
                        }
                    } else {
                        this.playerState = 2;
                        this.playerFrame = 0;
                    }
                }
                int dx = Math.abs(this.ballX - this.playerX);
                int dy = Math.abs(this.ballY - this.playerY);
                // A hit needs the ball above the paddle, within half a ball sideways and one ball
                // vertically. The sideways offset sets the return angle: a ball half of halfBall
                // to the right gives 30, so angle 300. The ball is lifted clear to prevent a
                // second hit next tick, and speed grows toward the cap of 5.
                if (dx < this.halfBall && dy < this.ballSize && this.ballY < this.playerY) {
                    int hitAngle = CommonUtils.fixedToInt(CommonUtils.fixedDiv((this.ballX - this.playerX) * 60, this.halfBall));
                    if (hitAngle < -60) {
                        hitAngle = -60;
                    }
                    if (hitAngle > 60) {
                        hitAngle = 60;
                    }
                    this.angle = 270 + hitAngle;
                    this.ballY = this.playerY - this.ballSize;
                    GameController.playSound("hit_1");
                    this.speed += this.speedGain;
                    if (this.speed > CommonUtils.intToFixed(5)) {
                        this.speed = CommonUtils.intToFixed(5);
                    }
                    if (this.playerState != 1) {
                        this.playerState = 1;
                        // A swing triggered by a hit starts mid-animation.
                        this.playerFrame = this.pingSprite.getFrameCount(1) >> 1;
                    }
                }
                // Looks four ticks ahead: if the ball will then be within half a ball of the
                // paddle, the swing starts early at frame 2.
                int vx = CommonUtils.fixedMul(this.speed, CommonUtils.cosine(this.angle)) << 2;
                int vy = CommonUtils.fixedMul(this.speed, CommonUtils.sine(this.angle)) << 2;
                int pdx = Math.abs(vx + this.ballX - this.playerX);
                int pdy = Math.abs(vy + this.ballY - this.playerY);
                if (pdx < this.halfBall && pdy < this.halfBall && this.ballY < this.playerY) {
                    this.playerState = 1;
                    this.playerFrame = 2;
                }
                // The opponent chases only while the ball is heading its way (angle above 180) and
                // lies outside a quarter-ball dead zone; otherwise it slows to rest by enemyAccel.
                if (this.angle > 180 && this.enemyX - this.quarterBall > this.ballX) {
                    this.enemyVelX -= this.enemyAccel;
                } else if (this.angle > 180 && this.enemyX + this.quarterBall < this.ballX) {
                    this.enemyVelX += this.enemyAccel;
                } else if (this.enemyVelX > 0) {
                    this.enemyVelX -= this.enemyAccel;
                    if (this.enemyVelX < 0) {
                        this.enemyVelX = 0;
                    }
                } else if (this.enemyVelX < 0) {
                    this.enemyVelX += this.enemyAccel;
                    if (this.enemyVelX > 0) {
                        this.enemyVelX = 0;
                    }
                }
                this.enemyX += this.enemyVelX;
                // Same wall bounce, speed cap and animation state rules as the player, with states
                // 4, 5 and 6.
                if (this.enemyX - this.halfBall < 0) {
                    this.enemyX = this.halfBall;
                    this.enemyVelX = -(this.enemyVelX >> 1);
                }
                if (this.enemyX + this.halfBall > this.maxX) {
                    this.enemyX = this.maxX - this.halfBall;
                    this.enemyVelX = -(this.enemyVelX >> 1);
                }
                if (this.enemyVelX < -this.enemyMaxVel) {
                    this.enemyVelX = -this.enemyMaxVel;
                }
                if (this.enemyVelX > this.enemyMaxVel) {
                    this.enemyVelX = this.enemyMaxVel;
                }
                if (this.enemyState == 4 && this.enemyFrame == 0) {
                    this.enemyState = 6;
                    this.enemyFrame = 0;
                }
                if (this.enemyState != 4) {
                    if (this.enemyState == 5 || this.enemyVelX == 0) {
                        if (this.enemyState != 6 && this.enemyVelX == 0) {
                            this.enemyState = 6;
                            this.enemyFrame = 0;
                        }
                    } else {
                        this.enemyState = 5;
                        this.enemyFrame = 0;
                    }
                }
                dx = Math.abs(this.ballX - this.enemyX);
                dy = Math.abs(this.ballY - this.enemyY);
                // An opponent hit uses a half-ball box on both axes and no side check. The angle
                // is mirrored to 90 minus the offset, so the ball heads down with the same
                // sideways sense: 30 to the right gives 60. No speedGain is added here.
                if (dx < this.halfBall && dy < this.halfBall) {
                    int hitAngle = CommonUtils.fixedToInt(CommonUtils.fixedDiv((this.ballX - this.enemyX) * 60, this.halfBall));
                    if (hitAngle < -60) {
                        hitAngle = -60;
                    }
                    if (hitAngle > 60) {
                        hitAngle = 60;
                    }
                    this.angle = 90 - hitAngle;
                    this.ballY = this.enemyY + this.halfBall;
                    GameController.playSound("hit_1");
                    if (this.enemyState != 4) {
                        this.enemyState = 4;
                        this.enemyFrame = this.pingSprite.getFrameCount(4) >> 1;
                    }
                }
                // A four-tick look-ahead starts the opponent's swing early, as for the player.
                int evx = CommonUtils.fixedMul(this.speed, CommonUtils.cosine(this.angle)) << 2;
                int evy = CommonUtils.fixedMul(this.speed, CommonUtils.sine(this.angle)) << 2;
                pdx = Math.abs(evx + this.ballX - this.enemyX);
                pdy = Math.abs(evy + this.ballY - this.enemyY);
                if (pdx < this.halfBall && pdy < this.halfBall) {
                    this.enemyState = 4;
                    this.enemyFrame = 2;
                }
            } else if (this.pauseTimer > 0) {
                this.pauseTimer--;
            } else if (InputHandler.anyKeyHeld || InputHandler.stylusHeld) {
                if (this.phase == 4) {
                    GameController.advanceSequence();
                } else if (this.phase == 5) {
                    this.enemyGoals = 0;
                    this.playerGoals = 0;
                    this.phase = 0;
                }
            }
        } else if (this.pauseTimer > 0) {
            this.pauseTimer--;
        } else if (InputHandler.anyKeyHeld || InputHandler.stylusHeld) {
            this.playerState = 1;
            this.playerFrame = this.pingSprite.getFrameCount(1) >> 1;
            this.phase = 1;
        }
    }
}
