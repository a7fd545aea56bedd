/*
 * The computer opponent. MainCanvas.updateFrame calls update() once a frame in the fight phase,
 * between the two fighters' updates, except in free practice (mode 3). It drives playerTwo only
 * through the calls the player's keys make: a press is onKeyPressed, a release is onKeyHeld then
 * processKeyFlags, and clearInput lets go of everything, as the tutorial's scripted opponent in
 * MainCanvas.BattleRound does. MainCanvas.difficulty (0..2) sets how often it decides and how
 * keen it is to attack, guard and spend power.
 */
public class EnemyAi {
    static final byte AI_IDLE = 0;
    static final byte AI_APPROACH = 1;
    static final byte AI_RETREAT = 2;
    static final byte AI_GUARD = 3;
    static final byte AI_ATTACK = 4;
    static final byte AI_JUMP = 5;

    MainCanvas canvas;
    /** What the opponent is doing now, one of the AI_ values. */
    byte intent;
    /** Frames the present intent may still last. */
    byte intentTimer;
    /** Frames until the next decision. */
    byte thinkTimer;
    /** Attack taps left in the present chain. */
    byte comboLeft;
    /** Second key of a special or super, pressed the frame after KEY_8 armed it; 0 for none. */
    int skillKey;
    /** Set once the guard roll is made for the player's present attack. */
    boolean guardRolled;
    /** Hit count of the opponent's super, the counterpart of the player's Battle hit index. */
    byte superHits;

    // Per difficulty: frames between decisions, and percent chances to attack in range, to guard
    // an attack, to spend power and to jump in. Longer chains on harder settings.
    private final byte[] thinkDelay = {12, 7, 3};
    private final byte[] attackRate = {40, 60, 85};
    private final byte[] guardRate = {15, 40, 70};
    private final byte[] skillRate = {10, 25, 45};
    private final byte[] jumpRate = {10, 15, 20};
    private final byte[] comboLength = {1, 2, 4};

    public EnemyAi(MainCanvas canvas) {
        this.canvas = canvas;
        this.superHits = (byte) (level() + 1);
        reset();
    }

    /**
     * Drops the present intent and its timers, and lets go of every key, so no walk or guard is
     * carried into the next round.
     */
    public void reset() {
        this.intent = AI_IDLE;
        this.intentTimer = 0;
        this.thinkTimer = this.thinkDelay[level()];
        this.comboLeft = 0;
        this.skillKey = 0;
        this.guardRolled = false;
        if (this.canvas.playerTwo != null) {
            this.canvas.playerTwo.clearInput();
        }
    }

    /**
     * The number of hits the opponent's super lands. PlayerFighter passes it to setStun when the
     * super ends: 0 cancels the super and each more hit repeats it. It is rolled when the super
     * starts, 1..4 rising with the difficulty.
     */
    public byte getSuperHits() {
        return this.superHits;
    }

    public void update() {
        PlayerFighter me = this.canvas.playerTwo;
        PlayerFighter foe = this.canvas.playerOne;
        // Keys are ignored during a special, and nothing is left to do once either side is out.
        if (me == null || foe == null || MainCanvas.inSpecial || me.getEnergy() < 1 || foe.getEnergy() < 1) {
            return;
        }
        int d = level();

        // The second key of a special goes in the frame after the first, while skillReady holds.
        if (this.skillKey != 0) {
            me.onKeyPressed(this.skillKey);
            this.skillKey = 0;
            return;
        }

        int dx = foe.getX() - me.getX();
        int dist = Math.abs(dx);
        int toward = dx > 0 ? MainCanvas.KEY_6 : MainCanvas.KEY_4;
        int away = dx > 0 ? MainCanvas.KEY_4 : MainCanvas.KEY_6;
        boolean foeAttacking = foe.getState() == 3 || foe.getSubState() == 4;

        // Guard: a hit is blocked while walking away, so hold the key away from the player for as
        // long as the attack lasts. One roll per attack, made once the opponent is free to move.
        if (!foeAttacking) {
            this.guardRolled = false;
            if (this.intent == AI_GUARD) {
                me.clearInput();
                this.intent = AI_IDLE;
            }
        } else if (!this.guardRolled && dist < 90 && (me.getState() == 0 || me.getState() == 1)) {
            this.guardRolled = true;
            if (random(100) < this.guardRate[d]) {
                me.clearInput();
                me.onKeyPressed(away);
                this.intent = AI_GUARD;
                return;
            }
        }

        switch (this.intent) {
            case AI_GUARD:
                return;
            case AI_APPROACH:
                // Walk in until in range, as the tutorial's opponent does; facing the same way as
                // the player means one has passed the other, so stop.
                if (dist < 40 || foe.facing == me.facing || --this.intentTimer <= 0) {
                    me.clearInput();
                    this.intent = AI_IDLE;
                    this.thinkTimer = (byte) (this.thinkDelay[d] / 2);
                } else if (me.getState() == 0) {
                    me.clearInput();
                    me.onKeyPressed(toward);
                }
                return;
            case AI_RETREAT:
                if (--this.intentTimer <= 0) {
                    me.clearInput();
                    this.intent = AI_IDLE;
                } else if (me.getState() == 0) {
                    me.onKeyPressed(away);
                }
                return;
            case AI_ATTACK:
                // A tap of KEY_5 each time the last blow is over, in the ground states that take it
                // (idle, walking, state 8); a blow that landed moves the chain on to its next
                // action.
                if (this.comboLeft <= 0 || dist >= 50) {
                    this.intent = AI_IDLE;
                } else if (me.getState() == 0 || me.getState() == 1 || me.getState() == 8) {
                    tapAttack(me);
                    this.comboLeft = (byte) (this.comboLeft - 1);
                }
                return;
            case AI_JUMP:
                if (me.getState() == 2) {
                    // Falling on the player: a jump attack; otherwise on harder settings a second
                    // jump at the top of the first.
                    if (me.getSubState() == 2 && me.getJumpPhase() == 1 && dist < 50) {
                        tapAttack(me);
                    } else if (d > 0 && me.jumpCount < 2 && me.getJumpPhase() == 1 && dist >= 50 && random(100) < 30) {
                        me.onKeyPressed(dx > 0 ? MainCanvas.KEY_3 : MainCanvas.KEY_1);
                    }
                } else if (--this.intentTimer <= 0) {
                    this.intent = AI_IDLE;
                }
                return;
        }

        // Idle: decide again once the think delay has run out.
        if (--this.thinkTimer > 0) {
            return;
        }
        this.thinkTimer = (byte) (this.thinkDelay[d] + random(this.thinkDelay[d] + 1));
        if (me.getState() != 0 && me.getState() != 1) {
            return;
        }
        // No point striking a player who is down or flying; wait.
        if (foe.getState() == 9 || foe.getState() >= 12) {
            me.clearInput();
            return;
        }

        // Power first: a super when close and two bars are full, else the special, which picks
        // its near or far version by the distance itself.
        if (me.powerLevel >= 1 && random(100) < this.skillRate[d]) {
            me.clearInput();
            me.onKeyPressed(MainCanvas.KEY_8);
            if (me.powerLevel >= 2 && dist < 80 && random(2) == 0) {
                this.skillKey = random(2) == 0 ? MainCanvas.KEY_7 : MainCanvas.KEY_9;
                this.superHits = (byte) (d + 1 + random(2));
            } else {
                this.skillKey = MainCanvas.KEY_8;
            }
            return;
        }

        if (dist < 40) {
            if (random(100) < this.attackRate[d]) {
                this.intent = AI_ATTACK;
                this.comboLeft = (byte) (1 + random(this.comboLength[d]));
                me.clearInput();
            } else if (random(2) == 0) {
                // Back off a few steps.
                this.intent = AI_RETREAT;
                this.intentTimer = (byte) (4 + random(6));
                me.clearInput();
                me.onKeyPressed(away);
            } else {
                me.clearInput();
            }
        } else if (random(100) < this.jumpRate[d] && dist < 140) {
            this.intent = AI_JUMP;
            this.intentTimer = 3;
            me.clearInput();
            me.onKeyPressed(dx > 0 ? MainCanvas.KEY_3 : MainCanvas.KEY_1);
        } else {
            this.intent = AI_APPROACH;
            this.intentTimer = 40;
            if (me.getState() != 1) {
                me.clearInput();
                me.onKeyPressed(toward);
            }
        }
    }

    /**
     * Press and release of the attack key in one frame, as the tutorial's opponent does it.
     */
    private void tapAttack(PlayerFighter me) {
        me.clearInput();
        me.onKeyPressed(MainCanvas.KEY_5);
        me.onKeyHeld(MainCanvas.KEY_5);
        me.processKeyFlags(MainCanvas.KEY_5);
    }

    private int level() {
        return MainCanvas.difficulty < 0 ? 0 : (MainCanvas.difficulty > 2 ? 2 : MainCanvas.difficulty);
    }

    private int random(int n) {
        return Math.abs(MainCanvas.random.nextInt() % n);
    }
}
