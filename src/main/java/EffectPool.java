/*
 * Runs short visual effects from a fixed pool of ten reusable slots, where type 0 marks a free
 * slot. Each spawn method claims the first free slot through acquire and is silently dropped when
 * all ten are busy. drawAll runs at most once per idleFrames value. It sends each busy slot to its
 * drawer by type, then advances age and recycles the slot once age reaches lifetime. Faded pixel
 * effects may carry bit 256 in their type until unshareArrays gives them their own buffer copy.
 */
import com.herocraft.sdk.android.fa;
import com.herocraft.sdk.android.fq;

class EffectPool {
    String text;
    private int x;
    private int y;
    private int width;
    private int height;
    private int targetX;
    private int targetY;
    private int type;
    private int age;
    int spriteIndex;
    private int lifetime;
    private SpriteSheet sprites;
    private int[] particleData;
    private int[] pixels;
    private int fadeSteps;
    fa image;
    /**
     * The ten slot objects are created once in the static block and reused by every spawn.
     */
    private static EffectPool[] pool;
    /**
     * idleFrames value of the last drawAll pass, so a second call in the same tick draws and ages
     * nothing.
     */
    static int lastTick;

    /**
     * Scatters animated sprites over the width by height box, one per 256 square pixels, e.g. 64
     * by 32 gives 8.
     */
    void drawEffect(fq g) {
        if (this.age > this.lifetime) return;

        int count = (this.width * this.height) >> 8;
        int frameCount = GameController.effectSprites.getFrameCount(this.spriteIndex);

        // A box under 256 square pixels plays the animation once at its centre, with the frame
        // equal to age.
        if (count == 0) {
            if (this.age < frameCount) {
                GameController.effectSprites.drawFrame(g, this.spriteIndex,
                    (this.x + (this.width >> 1)),
                    (this.y + (this.height >> 1)),
                    this.age, 0);
            }
            return;
        }

        int remaining = this.lifetime - this.age;
        for (int k = 0; k < count; k++) {
            // Sprite k starts k ticks late; once k exceeds age, all later sprites have not started
            // either, hence the return.
            int frameAge = this.age - k;
            if (frameAge < 0) return;

            // Each full animation cycle picks a new pseudo-random spot from mixHash, seeded by
            // cycle and k.
            int cycle = frameAge / frameCount;
            int frame = frameAge % frameCount;
            // Within a cycle, frameCount - frame and remaining fall together, so a cycle that
            // cannot finish before lifetime ends is skipped whole; e.g. 8 frames with 5 ticks left
            // at frame 0 is never drawn.
            if ((frameCount - frame) <= remaining) {
                int px = (CommonUtils.mixHash((cycle << 7) + k) % this.width);
                int py = (CommonUtils.mixHash((cycle << 7) + k + 1) % this.height);

                GameController.effectSprites.drawFrame(g, this.spriteIndex, px + this.x, py + this.y, frame, 0);
            }
        }
    }

    static {
        pool = new EffectPool[10];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new EffectPool();
        }
    }

    private static EffectPool acquire() {
        int i = 0;
        while (i < pool.length) {
            if (pool[i].type == 0) {
                return pool[i];
            }
            i++;
        }
        return null;
    }

    void drawRing(fq g) {
        if (this.age > this.lifetime) return;

        int cx = (this.x + (this.width >> 1));
        int cy = this.y + (this.height >> 1);
        // 21 sprites sit on a circle whose radius is half the larger side. Each starts one tick
        // after the previous one, and the same rule skips cycles that cannot finish.
        int radius = Math.max(this.width, this.height) >> 1;
        int frameCount = GameController.effectSprites.getFrameCount(this.spriteIndex);

        int remaining = this.lifetime - this.age;
        int angle = 0;

        for (int i = 0; i < 21; i++) {
            int frameAge = this.age - i;
            if (frameAge < 0) return;

            int frame = frameAge % frameCount;
            if ((frameCount - frame) <= remaining) {
                // The sine and cosine results are multiplied by radius and shifted right by 16,
                // i.e. used as 16.16 fixed point.
                int sinA = CommonUtils.sine(angle);
                int cosA = CommonUtils.cosine(angle);
                int px = (cosA * radius) >> 16;

                GameController.effectSprites.drawFrame(g, this.spriteIndex,
                    cx + px,
                    (sinA * radius >> 16) + cy,
                    frame, 0);
            }
            // The angle grows by 18 in the units CommonUtils.sine takes.
            angle += 18;
        }
    }

    /**
     * Advances each 6-value particle by one tick (velocity += acceleration, position += velocity,
     * in 8.8 fixed point) and draws it.
     */
    private void drawParticles(fq g) {
        int i = 0;
        int count = 0;
        while (i < particleData.length) {
            particleData[i+2] += particleData[i+4];
            particleData[i+3] += particleData[i+5];
            particleData[i] += particleData[i+2];
            particleData[i+1] += particleData[i+3];

            int px = particleData[i] >> 8;
            int py = particleData[i+1] >> 8;

            // A particle within 40 pixels of the target on both axes is parked at
            // Integer.MAX_VALUE.
            if (Math.abs(px - this.targetX) < 40 && Math.abs(py - this.targetY) < 40) {
                particleData[i] = Integer.MAX_VALUE;
                particleData[i+1] = Integer.MAX_VALUE;
            }

            // i >> 1 is three times the particle index, so particles start on different animation
            // frames.
            GameController.effectSprites.drawFrame(g, this.spriteIndex, px, py, (i >> 1) + this.age, count++);
            i += 6;
        }
    }

    /**
     * Claims a slot and fills in its box, target and lifetime; only type 3 builds particle data
     * here.
     */
    static void spawnParticles(int type, int spriteIndex, int x, int y, int width, int height, int targetX, int targetY, int duration) {
        EffectPool effect = acquire();
        if (effect == null) return;

        effect.type = type;
        effect.spriteIndex = spriteIndex;
        effect.age = 0;
        effect.lifetime = duration;
        effect.x = x;
        effect.y = y;
        effect.width = width;
        effect.height = height;
        effect.targetX = targetX;
        effect.targetY = targetY;

        switch (type) {
            case 3:
                // 15 particles of 6 values each: position, velocity and acceleration in 8.8 fixed point
                int[] attrs = new int[90];
                for (int i = 0; i < attrs.length; i += 6) {
                    // Each particle starts anywhere in the box, widened by 5 on the left and top
                    // and by 10 on the right and bottom.
                    attrs[i + 0] = CommonUtils.randomInRange(effect.x - 5, effect.x + effect.width + 5 + 5) << 8;
                    attrs[i + 1] = CommonUtils.randomInRange(effect.y - 5, effect.y + effect.height + 5 + 5) << 8;

                    // Works relative to the target. Velocity starts at offset >> 7 (offset / 128
                    // pixels per tick, pointing away) plus jitter. Acceleration pulls back by
                    // offset >> 9 and brakes by velocity >> 4. E.g. 100 pixels right of target:
                    // offset 25600, velocity 200 before jitter, pull -50 and drag -12 per tick.
                    attrs[i + 0] -= (targetX << 8);
                    attrs[i + 1] -= (targetY << 8);
                    attrs[i + 2] = attrs[i + 0] >> 7;
                    attrs[i + 3] = attrs[i + 1] >> 7;
                    attrs[i + 2] += CommonUtils.randomInRange(-5, 5) << 8;
                    attrs[i + 3] += CommonUtils.randomInRange(-5, 5) << 8;
                    attrs[i + 4] = -attrs[i + 0] >> 9;
                    attrs[i + 5] = -attrs[i + 1] >> 9;
                    attrs[i + 4] -= attrs[i + 2] >> 4;
                    attrs[i + 5] -= attrs[i + 3] >> 4;
                    attrs[i + 4] += CommonUtils.randomInRange(-5, 5);
                    attrs[i + 5] += CommonUtils.randomInRange(-5, 5);
                    // Restores absolute coordinates after the relative maths.
                    attrs[i + 0] += (targetX << 8);
                    attrs[i + 1] += (targetY << 8);
                }
                effect.particleData = attrs;
                break;
        }
    }

    /**
     * Type 4 overlay: a sprite, image and/or text at x, y for duration ticks; drawAll skips
     * whichever of the three is null.
     */
    static void spawnOverlay(int type, int x, int y, int targetX, int targetY, int duration, SpriteSheet sprites, int spriteIdx, String text, fa img) {
        EffectPool effect = acquire();
        if (effect == null) return;

        effect.type = type;
        effect.age = 0;
        effect.lifetime = duration;
        effect.x = x;
        effect.y = y;
        effect.targetX = targetX;
        effect.targetY = targetY;
        effect.sprites = sprites;
        effect.spriteIndex = spriteIdx;
        effect.text = text;
        effect.image = img;
    }

    static void spawnFrames(int type, int[] pixels, int x, int y, int width, int height, int targetX, int targetY) {
        // The fixed fade step of 16 gives a lifetime of 256 / 16 + 1 = 17 ticks.
        spawnAnimation(type, pixels, x, y, width, height, targetX, targetY, 16);
    }

    /**
     * Fading pixel-buffer effect. Alpha drops by fadeStep per tick, so a lifetime of 256 /
     * fadeStep + 1 covers a full fade; fadeStep must be non-zero.
     */
    static void spawnAnimation(int type, int[] pixels, int x, int y, int width, int height, int targetX, int targetY, int fadeStep) {
        EffectPool effect = acquire();
        if (effect == null) return;

        effect.type = type;
        effect.age = 0;
        effect.fadeSteps = fadeStep;
        effect.lifetime = 256/fadeStep + 1;
        effect.x = x;
        effect.y = y;
        effect.width = width;
        effect.height = height;
        effect.targetX = targetX;
        effect.targetY = targetY;
        effect.pixels = pixels;
        // Flag 0x100: the pixel buffer is still shared with the caller until unshareArrays copies it
        if (InputHandler.inFrame) {
            effect.type |= 256;
        }
    }

    static void drawAll(fq g, int scrollX, int scrollY) {
        if (lastTick == GameController.idleFrames) return;

        lastTick = GameController.idleFrames;

        for (int i = 0; i < pool.length; i++) {
            EffectPool effect = pool[i];
            if (effect.type == 0) continue;

            // A type carrying bit 256 matches none of these cases, so that effect ages without
            // being drawn until unshareArrays clears the bit.
            switch (effect.type) {
                case 1:
                    effect.drawEffect(g);
                    break;
                case 2:
                    effect.drawRing(g);
                    break;
                case 3:
                    effect.drawParticles(g);
                    break;
                case 4:
                    if (effect.sprites != null) {
                        effect.sprites.drawFrame(g, effect.spriteIndex, effect.x - scrollX, effect.y - scrollY, effect.age, 0);
                    }
                    if (effect.image != null) {
                        g.a(effect.image, effect.x, effect.y, 0);
                    }
                    if (effect.text != null) {
                        GameController.fontMain.drawString(g, effect.text, effect.x - scrollX, effect.y - scrollY, 3);
                    }
                    break;
                case 5:
                case 6:
                    effect.drawFaded(g);
                    break;
                case 9:
                    effect.drawWaveText(g);
                    break;
            }

            if (effect.type != 0) {
                GameController.resetPressState();
                effect.age++;
                // Age is counted after drawing, so an effect draws ages 0 to lifetime - 1.
                if (effect.age >= effect.lifetime) {
                    effect.recycle();
                }
            }
        }
    }

    /**
     * Lowers the alpha byte of every ARGB pixel by amount, clamped at 0, and keeps RGB; e.g. alpha
     * 0xFF with 16 becomes 0xEF.
     */
    private static void fadeAlpha(int[] pixels, int amount) {
        int i = pixels.length;
        while (i-- > 0) {
            int pixel = pixels[i];
            int a = (pixel >>> 24) - amount;
            if (a < 0) {
                a = 0;
            }
            pixels[i] = (a << 24) | (pixel & 16777215);
        }
    }

    /**
     * Fills fullWidth * 2 * progress / total, capped at fullWidth, so the bar is full at half of
     * total; e.g. progress 30 of 100 fills 60%. total must be non-zero. Frames 5 and 7 are the end
     * caps and frame 6 is tiled between them, with the bar centred vertically on y.
     */
    static void drawProgressBar(fq g, int x, int y, int fullWidth, int progress, int total) {
        int doubled = progress << 1;
        int fillWidth = fullWidth * (doubled > total ? total : doubled) / total;
        int width1 = GameController.effectSprites.getWidth(5);
        int width2 = GameController.effectSprites.getWidth(7);
        int width3 = fillWidth - width1 - width2;
        int height = GameController.effectSprites.getHeight(6);
        int startWidth1 = width1;
        int startWidth2 = width2;
        int startHeight = -height >> 1;

        // When the fill is narrower than both caps together, there is no middle and each cap takes
        // half the fill.
        if (fillWidth < width1 + width2) {
            width3 = 0;
            startWidth1 = fillWidth >> 1;
            startWidth2 = fillWidth >> 1;
        }

        g.a(x, startHeight + y, startWidth1, height);
        GameController.effectSprites.drawFrame(g, 5, x, startHeight + y, 0, 0);
        g.a(0, 0, GameController.screenWidth, GameController.screenHeight);

        GameController.effectSprites.drawTiled(g, 6, startWidth1 + x, startHeight + y, width3, height, 0);

        g.a(startWidth1 + x + width3, startHeight + y, startWidth2, height);
        // The right cap is drawn from its right edge with anchor 8.
        GameController.effectSprites.drawFrame(g, 7, (startWidth1 + x + width3) + startWidth2, startHeight + y, 0, 8);
        g.a(0, 0, GameController.screenWidth, GameController.screenHeight);
    }

    /**
     * Fades the buffer in place each tick; type 6 also glides toward the target.
     */
    private void drawFaded(fq g) {
        fadeAlpha(this.pixels, this.fadeSteps);
        g.a(this.pixels, 0, this.width, this.x, this.y, this.width, this.height, true);
        if (this.type == 6) {
            this.x = CommonUtils.easeTowards(this.x, this.targetX, 10);
            this.y = CommonUtils.easeTowards(this.y, this.targetY, 10);
        }
    }

    /**
     * Type 0 frees the slot for acquire; the sprite sheet, text and buffers are dropped with it.
     */
    void recycle() {
        this.type = 0;
        this.sprites = null;
        this.text = null;
        this.particleData = null;
        this.pixels = null;
    }

    /**
     * Draws the text one character at a time, advancing x by each drawText result. Each
     * character's y is raised by a sine of a phase built from twice age plus its index, multiplied
     * by 40 and shifted right by 16.
     */
    private void drawWaveText(fq g) {
        int l = this.text.length();
        int x = this.x;
        int i = 0;
        while (i < l) {
            x += GameController.fontScore.drawText(g, this.text, i, 1, x, this.y - (((CommonUtils.sine(Math.abs((this.age + this.age) + i - 10) * 5) * 40) >> 16)), 0);
            i++;
        }
    }

    /**
     * Gives each effect flagged with bit 256 its own copy of the pixel buffer and clears the flag,
     * which lets drawAll dispatch it again.
     */
    static void unshareArrays() {
        for (int i = 0; i < pool.length; i++) {
            EffectPool effect = pool[i];
            if ((effect.type & 256) == 0) continue;
            int[] tmp = new int[effect.pixels.length];
            System.arraycopy(effect.pixels, 0, tmp, 0, tmp.length);
            effect.pixels = tmp;
            effect.type ^= 256;
            GameController.resetPressState();
        }
    }

    /**
     * Frees every slot at once.
     */
    static void recycleAll() {
        for (int i = 0; i < pool.length; i++) {
            pool[i].recycle();
        }
    }
}
