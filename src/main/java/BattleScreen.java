/*
 * Runs the game's per-frame drawing and input handling on a 240x320 area. paint picks a branch by
 * getScreen() (loading, splash, main menu, battle, town, sound prompt), and inside a battle by
 * subPhase, with helper methods for each battle state, the town screens, the story crawl and the
 * enemy planner. Most shared state lives in static Game fields; Game.moveCount and Game.waitCount
 * are reused by many states as a step number and a frame counter, so their meaning depends on the
 * current state. drawMap keeps two back buffers and also records the units on visible tiles in
 * highlightedUnits, which drawUnits reads, so within a frame drawMap must run before drawUnits.
 * The planner uses computeMoveRange and expandReach to flood-fill Game.tileGrid, planMove to
 * choose a destination and target, and tracePath to fill Game.pathBuffer; subPhase 6 then walks
 * that path and stepBattle plays the attack.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameScreen, whose fields (key sets, sprites, playerTurn, subPhase, screenDrawn, loader
 * and others) are used here either unqualified or through super.
 */
public final class BattleScreen extends GameScreen {
    /**
     * Sum over all strikes of one exchange of the damage dealt, or of the heal amounts for a
     * typeId 6 attacker. Stage 4 of stepBattle zeroes it on the player's turn and stage 1 passes
     * it to Game.calcExp. A player exchange in which every strike missed leaves it at 0, and the
     * exchange then ends without exp or a results panel.
     */
    private short totalDamage;
    /**
     * Damage of the latest strike after the critical bonus; stage 1 of stepBattle draws it as the
     * floating number.
     */
    private short damage;
    /**
     * Strikes left in the current exchange, set from Game.calcAttackCount in stage 4 and lowered
     * once per strike after its hop animation; while it is still above 0 after the decrement and
     * the defender stands, stage 1 loops back to stage 3.
     */
    private byte attackCount;
    /**
     * Seven "before" values captured just ahead of levelling: level, base soldiers, then attack,
     * defense, intellect, speed and morale each divided by 100. The level-up panel prints them in
     * the column beside the new values.
     */
    private short[] statGains;
    /**
     * Which of the two backBuffers holds the current map frame; drawMap sets it to 0 on a full
     * redraw and flips it on every scroll.
     */
    private byte bufferIndex;
    /**
     * Amount of the latest heal from Game.calcHeal; shown as the floating number and used as the
     * basis for exp after a heal.
     */
    private short healAmount;
    /**
     * Thirteen pixel offsets, indexed by Game.waitCount and added to the x of rising heal and item
     * numbers; the array length also sets how many frames those numbers stay on screen.
     */
    private byte[] bounceOffsets;
    /**
     * Index into effectSprites for the current strike, chosen from the attacker's typeId in stage
     * 3 of stepBattle and played in stage 2.
     */
    private int spriteIndex;
    /**
     * Planner candidates, one row each: row, column, and the index in Game.units of the unit to
     * act on. Outside aiMode 2 the row and column are the tile to stand on; in aiMode 2 they are
     * the target's own tile. Holds at most 100 entries.
     */
    private byte[][] moveTargets;
    /**
     * Number of valid rows in moveTargets; planMove sets it to 0 before gathering.
     */
    private byte moveTargetCount;
    /**
     * Menu label ids of the action menu in display order, rebuilt by buildActionMenu;
     * drawCharacterMenu maps each id to a state when it is confirmed.
     */
    private byte[] menuItems;
    private byte menuItemCount;
    /**
     * Exp earned by the last exchange, printed on the results panel.
     */
    private short expGained;
    /**
     * Item index handed to the player by the exchange, or -1 for none; a non-negative value adds
     * one to that item's stock and a "Got" line to the panel.
     */
    private byte droppedItem;
    public boolean waiting = false;
    /**
     * Thirteen y offsets, indexed by Game.waitCount, for the damage, critical and "Failed" text;
     * the array length also sets how many frames each strike spends in stage 1.
     */
    private byte[] hopOffsets;
    /**
     * Two off-screen images used alternately by drawMap. The constructor only allocates the array,
     * so the images must be assigned before the first map is drawn; otherwise drawMap's catch
     * swallows the failure and no map reaches the screen.
     */
    public Image[] backBuffers;
    /**
     * Whether the latest strike was a critical; it selects the large font, the other text colours
     * and the "Cri" label over the attacker.
     */
    private boolean critical;
    /**
     * Whether the speaker of the current dialogue line was found on the map; when true the cursor
     * is drawn on that unit.
     */
    private boolean targetFound;
    /**
     * Set once the active unit has chosen its destination this turn. While set, the action menu
     * leaves out the movement and status entries and the back key undoes the move instead of
     * closing the menu.
     */
    private boolean swapMode;
    /**
     * Result of Game.rollHit for the latest strike; when false stage 1 draws "Failed" instead of a
     * number.
     */
    private boolean hit;
    /**
     * Chooses between the full level-up panel and the short exp panel in stage 0 of stepBattle.
     */
    private boolean leveledUp;
    /**
     * Set when the player backs out of target selection; drawCharacterMenu then walks the cursor
     * back with advanceCursor before it shows the menu again.
     */
    private boolean pendingMove;
    /**
     * Whether loader.prepareMove has been called during the current visit to subPhase 6; code that
     * enters state 6 clears it so the loader is asked once per visit.
     */
    private boolean menuReady;
    /**
     * Scroll position the current back buffer was drawn for; drawMap compares it with Game.scrollX
     * and Game.scrollY to detect a scroll and to work out how far to shift the old frame.
     */
    private int lastFocusX;
    private int lastFocusY;
    /**
     * Plan chosen by planMove: 1 ends the turn, 6 walks Game.pathBuffer, 8 attacks from the
     * current tile. The enemy branch of subPhase 6 dispatches on it.
     */
    private byte aiState;
    /**
     * Number of filled entries in highlightedUnits.
     */
    private byte tileCount;
    /**
     * Indices into Game.units of the units standing on visible tiles, filled by drawMap and
     * drawTile and read by drawUnits; the constructor replaces the null with a 50-entry array.
     */
    private byte[] highlightedUnits = null;
    /**
     * Name printed in the dialogue bar, taken from the matched unit or from a General built from
     * speakerId.
     */
    private String currentName;
    /**
     * Eleven (x, y) offsets, one per line of drawStatsTable in its drawing order, added to that
     * method's fixed x of 83 and to its y argument.
     */
    private short[][] menuLayout;

    /**
     * Puts every field in its idle state; only the array for backBuffers is created here, not its
     * images.
     */
    public BattleScreen(GameMIDlet game) {
        super(game);
        this.tileCount = 0;
        this.menuReady = false;
        this.menuItems = null;
        this.menuItemCount = 0;
        this.swapMode = false;
        this.pendingMove = false;
        // Room for 100 candidates; addMoveTarget ignores any beyond that.
        this.moveTargets = new byte[100][3];
        this.moveTargetCount = 0;
        this.aiState = 0;
        this.spriteIndex = 0;
        // One strike is the default until stage 4 of stepBattle asks Game.calcAttackCount.
        this.attackCount = 1;
        this.hit = false;
        this.damage = 0;
        this.critical = false;
        this.healAmount = 0;
        this.totalDamage = 0;
        this.expGained = 0;
        this.leveledUp = false;
        this.droppedItem = -1;
        this.statGains = new short[7];
        this.targetFound = false;
        this.currentName = null;
        this.hopOffsets = new byte[]{
            0, -7, -10, -4, 1, 10, 8, 7, 8, 10, 9, 10, 10
        };
        this.bounceOffsets = new byte[]{
            0, -2, 0, 2, 4, 2, 0, -2, -4, -6, -4, -2, 0
        };
        this.menuLayout = new short[][]{
            {0, 0}, {95, 0}, {0, 17}, {50, 17}, {0, 34}, {77, 34}, {0, 51}, {77, 51}, {0, 68}, {77, 68}, {0, 85}
        };
        this.backBuffers = new Image[2];
        this.bufferIndex = 0;
        this.lastFocusX = 0;
        this.lastFocusY = 0;

        // The loader is created before switchScreen so the first screen can use it straight away.
        loader = new GameLoader(this);
        // Fifty slots bound how many units drawMap can record for one frame.
        highlightedUnits = new byte[50];
        setPhase((byte) 1);
    }

    /**
     * Appends one candidate, storing each value cast to byte. Once the list holds 100 entries the
     * call does nothing, so candidates found later in planMove's scan can never be picked.
     */
    private void addMoveTarget(int row, int col, int unitIndex) {
        if (moveTargetCount < 100) {
            moveTargets[moveTargetCount][0] = (byte) row;
            moveTargets[moveTargetCount][1] = (byte) col;
            moveTargets[moveTargetCount][2] = (byte) unitIndex;
            moveTargetCount++;
        }
    }

    /**
     * Moves the list highlight in Game.itemChoiceIndex by one row, key 13 toward higher indices
     * and key 11 toward lower ones, and pages when the highlight already sits at an edge.
     * Game.itemPageState decides paging: states 1 and 3 may page forward, 2 and 3 may page back,
     * and state 0 ignores both keys. A page change leaves itemChoiceIndex where it was, changes
     * Game.pageOffset and returns true so the caller rebuilds the rows. Example: itemMaxIndex 4,
     * index 4 and state 1, key 13 raises pageOffset by one and returns true.
     */
    private boolean moveCursor() {
        boolean moved = false;
        // Only one direction is handled per call; key 13 is checked first.
        if (isKeyDown((byte) 13)) {
            switch (Game.itemPageState) {
                case 1:
                case 3:
                    if (Game.itemChoiceIndex < Game.itemMaxIndex) {
                        Game.itemChoiceIndex++;
                    } else {
                        // The highlight stays on the last row while the caller rebuilds the rows
                        // for the new offset.
                        Game.pageOffset++;
                        moved = true;
                    }
                    break;
                case 2:
                case 4:
                    if (Game.itemChoiceIndex < Game.itemMaxIndex) {
                        Game.itemChoiceIndex++;
                    }
                    break;
                default:
                    break;
            }
        } else if (isKeyDown((byte) 11)) {
            switch (Game.itemPageState) {
                case 1:
                case 4:
                    if (Game.itemChoiceIndex > 0) {
                        Game.itemChoiceIndex--;
                    }
                    break;
                case 2:
                case 3:
                    if (Game.itemChoiceIndex > 0) {
                        Game.itemChoiceIndex--;
                    } else {
                        Game.pageOffset--;
                        moved = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return moved;
    }

    /**
     * Advances one attack or heal exchange by one frame and draws it. Game.moveCount counts stages
     * down from 4 to 0 and Game.waitCount is the frame counter inside a stage: 4 turns the
     * attacker and sets the strike count, 3 plays the windup poses and picks effect and sound, 2
     * plays the effect and resolves the strike, 1 shows the floating number and decides whether to
     * strike again, and 0 shows the results until a key is pressed. Returns true on the frame the
     * exchange ends. targetIndex is the defender's index in Game.units, or -1 for none.
     */
    private boolean stepBattle(Graphics g, int targetIndex) {
        boolean finished = false;
        // The position is read before the stages run, so the attacker is drawn where it stood at
        // the start of the frame.
        int sx = Game.activeUnit.getScreenX();
        int sy = Game.activeUnit.getScreenY();
        Unit attacker = Game.activeUnit;
        // A healer aiming at itself makes attacker and defender the same object, which the info
        // bar below draws as a single unit.
        Unit defender = (targetIndex >= 0) ? Game.units[targetIndex] : null;
        // -1 lets drawUnitSprite play the idle animation; the stages set 2 or 3 to hold a fixed
        // pose.
        int effectPhase = -1;

        switch (Game.moveCount) {
            case 0:
                // Stage 1 enters this stage with waitCount 10, so the results panel stays at least
                // 10 frames before a key can close it.
                if (Game.waitCount > 0) {
                    Game.waitCount--;
                } else if (isAnyKeyDown(okKeys) || isAnyKeyDown(backKeys)) {
                    finished = true;
                }
                break;

            case 1:
                // A heal (typeId 6) runs one number animation lasting bounceOffsets.length frames
                // and never repeats.
                if (attacker.stats.typeId == 6) {
                    if (++Game.waitCount >= bounceOffsets.length) {
                        // Only the player gains exp; on the enemy turn the exchange ends as soon
                        // as the animation does.
                        if (playerTurn) {
                            // Heal exp is based on healAmount, the last heal, with false as the
                            // fourth argument.
                            expGained = Game.calcExp(attacker, defender, healAmount, false);
                            attacker.exp += expGained;
                            droppedItem = (byte) -1;
                            // On to stage 0 with a 10-frame key lockout.
                            Game.moveCount--;
                            Game.waitCount = 10;
                        } else {
                            Game.waitCount = 0;
                            finished = true;
                        }
                    }
                } else if (++Game.waitCount >= hopOffsets.length) {
                    Game.waitCount = 0;
                    // attackCount is lowered first: with 2 strikes the first pass sees 1 left and
                    // may loop, the second sees 0 and goes to results.
                    if (--attackCount > 0) {
                        // The defender still stands, so the next strike restarts at stage 3 with
                        // waitCount 5, which replays the five windup frames.
                        if (!defender.active) {
                            Game.moveCount = 3;
                            Game.waitCount = 5;
                        } else if (playerTurn) {
                            expGained = Game.calcExp(attacker, defender, totalDamage, defender.active);
                            attacker.exp += expGained;
                            // A fallen defender always yields its dropItem here, which may itself
                            // be -1.
                            droppedItem = defender.dropItem;
                            Game.moveCount--;
                            Game.waitCount = 10;
                        } else {
                            finished = true;
                        }
                    } else if (playerTurn) {
                        // When every strike missed, totalDamage is 0 and the exchange ends without
                        // exp or a panel.
                        if (totalDamage > 0) {
                            expGained = Game.calcExp(attacker, defender, totalDamage, defender.active);
                            attacker.exp += expGained;
                            // The drop is granted only if the defender fell.
                            droppedItem = defender.active ? defender.dropItem : (byte) -1;
                            Game.moveCount--;
                            Game.waitCount = 10;
                        } else {
                            finished = true;
                        }
                    } else {
                        finished = true;
                    }
                }

                // Runs once, on the frame stage 1 hands over to stage 0, so exp is converted and
                // the drop stocked a single time.
                if (!finished && Game.moveCount == 0) {
                    // 50 exp per level, the same figure the status card shows after "/".
                    if (attacker.exp >= 50) {
                        leveledUp = true;
                        // The snapshot is taken before levelUp so the panel can set the old values
                        // beside the new ones.
                        statGains[0] = (short) attacker.level;
                        statGains[1] = attacker.stats.soldiers;
                        statGains[2] = (short) (attacker.stats.attack / 100);
                        statGains[3] = (short) (attacker.stats.defense / 100);
                        statGains[4] = (short) (attacker.stats.intellect / 100);
                        statGains[5] = (short) (attacker.stats.speed / 100);
                        statGains[6] = (short) (attacker.stats.morale / 100);
                        // A do/while handles a gain worth several levels. For example, a
                        // exp of 120 gives two levels and leaves 20.
                        do {
                            attacker.exp -= 50;
                            attacker.levelUp();
                        } while (attacker.exp >= 50);
                        playSound(levelUpSound);
                        flashScreen(false);
                    } else {
                        leveledUp = false;
                    }
                    // addToStock's result is not checked here, while the panel still prints the
                    // "Got" line.
                    if (droppedItem > -1) {
                        Game.items[droppedItem].addToStock(1);
                    }
                }
                break;

            case 2:
                // During the effect the attacker holds pose 3 while the effect sprite plays at the
                // cursor position over the defender.
                effectPhase = 3;
                // The frame index is waitCount before its increment, so frames 0 to frameCount-1
                // are each shown once.
                effectSprites[spriteIndex].paintFrame(Game.waitCount++, g, Game.selectedScreenX, Game.selectedScreenY, false);
                // The strike resolves only after the last effect frame, and stage 1 starts its
                // number animation from waitCount 0.
                if (Game.waitCount >= effectSprites[spriteIndex].frameCount) {
                    Game.waitCount = 0;
                    Game.moveCount--;
                    if (attacker.stats.typeId == 6) {
                        // The heal goes through Unit.heal; totalDamage collects the amount, though
                        // the exp call in stage 1 uses healAmount.
                        healAmount = Game.calcHeal(attacker, defender);
                        defender.heal(healAmount);
                        totalDamage += healAmount;
                    } else {
                        hit = Game.rollHit(attacker, defender);
                        if (hit) {
                            critical = Game.rollCritical(attacker, defender);
                            damage = Game.calcDamage(attacker, defender);
                            // A critical adds half the damage, rounded down: 13 becomes 13 + 6 =
                            // 19.
                            if (critical) {
                                damage += damage >> 1;
                            }
                            totalDamage += damage;
                            // soldiers may go negative here before the clamp below.
                            defender.soldiers -= damage;
                            // Soldiers are clamped at 0, and `active` marks the defender as
                            // fallen. At the end of this method a fallen defender retreats and is
                            // removed from Game.units.
                            if (defender.soldiers <= 0) {
                                defender.soldiers = 0;
                                defender.active = true;
                            }
                        }
                    }
                }
                break;

            case 3:
                // waitCount enters at 5 from stage 4 or stage 1, so the pre-decrement walks 4, 3,
                // 2, 1, 0: effect and sound are chosen on 4, pose 2 is held on 4 to 2 and pose 3
                // on 1 and 0, and 0 moves to stage 2 with a flash.
                switch (--Game.waitCount) {
                    case 0:
                        Game.moveCount--;
                        flashScreen(false);
                        effectPhase = 3;
                        break;
                    case 1:
                        effectPhase = 3;
                        break;
                    case 2:
                    case 3:
                        effectPhase = 2;
                        break;
                    case 4:
                        switch (attacker.stats.typeId) {
                            case 5:
                                // Type 5 picks one of effects 0, 1 and 2 from
                                // Game.nextRandomPositive() % 3; types 6 and 7 have fixed effects
                                // and all other types use effect 3.
                                spriteIndex = Game.nextRandomPositive() % 3;
                                playSound(magicSound);
                                break;
                            case 6:
                                spriteIndex = 4;
                                playSound(healSound);
                                break;
                            case 7:
                                spriteIndex = 5;
                                playSound(attackSound);
                                break;
                            default:
                                spriteIndex = 3;
                                playSound(attackSound);
                                break;
                        }
                        effectPhase = 2;
                        break;
                    default:
                        break;
                }
                break;

            case 4:
                // The player's target is already confirmed when this stage runs, so setup happens
                // on the first frame.
                if (playerTurn) {
                    // Each player exchange starts its total at zero, so exp reflects only this
                    // exchange.
                    totalDamage = 0;
                    Game.moveCount--;
                    Game.waitCount = 5;
                    // In subPhase 8 getFacing turns the attacker toward the unit at targetIndex.
                    Game.activeUnit.facing = getFacing(targetIndex);
                    attackCount = Game.calcAttackCount(attacker, defender);
                } else if (advanceCursor()) {
                    Game.moveCount--;
                    Game.waitCount = 5;
                    Game.activeUnit.facing = getFacing(Game.selectedIndex);
                    attackCount = Game.calcAttackCount(attacker, defender);
                }
                break;

            default:
                break;
        }

        // Drawn after the stage switch, so the attacker sits on top of any effect frame painted in
        // stage 2.
        drawUnitSprite(g, sx, sy, effectPhase);
        // The overlays below are laid out for the full 240x320 area.
        g.setClip(0, 0, 240, 320);

        switch (Game.moveCount) {
            case 0:
                // The full panel lists rank, soldiers and five stats with the old value at x 90
                // and the new one at x 125; rank and soldiers always show an "Up" value, the five
                // stats only when their value rose.
                if (leveledUp) {
                    drawPanel(g, 20, 30, 200, 180, 16377235);
                    g.setColor(0);
                    String expText = "Got" + expGained + " Exp";
                    g.drawString(expText, 120, 40, 17);
                    g.drawString("Rank", 30, 57, 20);
                    g.drawString(statGains[0] + "", 90, 57, 20);
                    g.drawString("Up " + attacker.level, 125, 57, 20);
                    g.drawString("Hp", 30, 74, 20);
                    g.drawString(statGains[1] + "", 90, 74, 20);
                    g.drawString("Up " + attacker.stats.soldiers, 125, 74, 20);
                    int strVal = attacker.stats.attack / 100;
                    g.drawString("Str", 30, 91, 20);
                    g.drawString(statGains[2] + "", 90, 91, 20);
                    if (strVal > statGains[2]) {
                        g.drawString("Up " + strVal, 125, 91, 20);
                    }
                    int defVal = attacker.stats.defense / 100;
                    g.drawString("Def", 30, 108, 20);
                    g.drawString(statGains[3] + "", 90, 108, 20);
                    if (defVal > statGains[3]) {
                        g.drawString("Up " + defVal, 125, 108, 20);
                    }
                    int intVal = attacker.stats.intellect / 100;
                    g.drawString("Agi", 30, 125, 20);
                    g.drawString(statGains[4] + "", 90, 125, 20);
                    if (intVal > statGains[4]) {
                        g.drawString("Up " + intVal, 125, 125, 20);
                    }
                    int spdVal = attacker.stats.speed / 100;
                    g.drawString("Int", 30, 142, 20);
                    g.drawString(statGains[5] + "", 90, 142, 20);
                    if (spdVal > statGains[5]) {
                        g.drawString("Up " + spdVal, 125, 142, 20);
                    }
                    int morVal = attacker.stats.morale / 100;
                    g.drawString("Cri", 30, 159, 20);
                    g.drawString(statGains[6] + "", 90, 159, 20);
                    if (morVal > statGains[6]) {
                        g.drawString("Up " + morVal, 125, 159, 20);
                    }
                    if (droppedItem > -1) {
                        g.drawString("Got" + Game.items[droppedItem].name, 120, 176, 17);
                    }
                } else {
                    // Without a drop the panel holds only the exp line; a drop adds a second line
                    // and 20 more pixels of height.
                    int panelH = (droppedItem == -1) ? 40 : 60;
                    drawPanel(g, 20, 30, 200, panelH, 16377235);
                    g.setColor(0);
                    String expText = "Got" + expGained + " Exp";
                    g.drawString(expText, 120, 40, 17);
                    if (droppedItem > -1) {
                        g.drawString("Got" + Game.items[droppedItem].name, 120, 60, 17);
                    }
                }
                // The bottom bar shows the attacker here, not the turn and gold.
                drawUnitPanel(g, attacker);
                break;

            case 1:
                if (!finished) {
                    // waitCount is in 0 to 12 here: stage 1 either resets it to 0 or leaves stage
                    // 1 whenever it reaches 13, so the lookups in bounceOffsets and hopOffsets
                    // stay inside their 13 entries.
                    if (attacker.stats.typeId == 6) {
                        String healStr = healAmount + "";
                        Game.drawOutlinedText(healStr,
                                Game.selectedScreenX + 12 + bounceOffsets[Game.waitCount],
                                Game.selectedScreenY + 12 - Game.waitCount, g, 65280, 16777215, 17);
                    } else if (hit) {
                        if (critical) {
                            g.setFont(largeFont);
                            String critStr = damage + "";
                            // Damage text slides one pixel right per frame, with its height taken
                            // from hopOffsets.
                            Game.drawOutlinedText(critStr,
                                    Game.selectedScreenX + Game.waitCount,
                                    Game.selectedScreenY + hopOffsets[Game.waitCount], g, 0, 16711680, 20);
                            g.setFont(normalFont);
                            // "Cri" is centred over the attacker's tile, x + 12 with anchor 17.
                            Game.drawOutlinedText("Cri",
                                    attacker.getScreenX() + 12,
                                    attacker.getScreenY(), g, 16776960, 16711680, 17);
                        } else {
                            String dmgStr = damage + "";
                            Game.drawOutlinedText(dmgStr,
                                    Game.selectedScreenX + Game.waitCount,
                                    Game.selectedScreenY + hopOffsets[Game.waitCount], g, 16711680, 16777215, 20);
                        }
                    } else {
                        Game.drawOutlinedText("Failed",
                                Game.selectedScreenX + Game.waitCount,
                                Game.selectedScreenY + hopOffsets[Game.waitCount], g, 16711680, 16777215, 20);
                    }
                }
                // falls through to draw the info bar
            case 2:
            case 3:
            case 4: {
                // The bar starts at Game.viewHeight, the bottom of the map view, and is drawn in
                // stages 1 to 4.
                int infoY = Game.viewHeight;
                g.drawImage(statusBar, 0, infoY, 20);
                // Self-heal: one name and one bar, placed in the middle of the bar.
                if (attacker == defender) {
                    infoY += 8;
                    g.setColor(0);
                    g.drawString(attacker.stats.name, 85, infoY, 20);
                    g.drawString("Lv" + attacker.level, 185, infoY, 24);
                    infoY += 20;
                    g.drawRect(89, infoY, 61, 4);
                    infoY++;
                    g.setColor(12189696);
                    g.fillRect(90, infoY, 60, 3);
                    g.setColor(16777215);
                    // Fill width is 60 * soldiers / maxSoldiers in integer arithmetic: 45 of 90
                    // soldiers gives 30 pixels. maxSoldiers must not be 0.
                    g.fillRect(90, infoY, 60 * attacker.soldiers / attacker.maxSoldiers, 3);
                } else {
                    // Attacker on the left half, defender on the right half, each with its own
                    // bar.
                    infoY += 8;
                    g.setColor(0);
                    g.drawString(attacker.stats.name, 15, infoY, 20);
                    g.drawString(defender.stats.name, 135, infoY, 20);
                    g.drawString("Lv" + attacker.level, 115, infoY, 24);
                    g.drawString("Lv" + defender.level, 235, infoY, 24);
                    infoY += 20;
                    g.drawRect(19, infoY, 61, 4);
                    g.drawRect(139, infoY, 61, 4);
                    infoY++;
                    g.setColor(12189696);
                    g.fillRect(20, infoY, 60, 3);
                    g.fillRect(140, infoY, 60, 3);
                    g.setColor(16777215);
                    g.fillRect(20, infoY, 60 * attacker.soldiers / attacker.maxSoldiers, 3);
                    g.fillRect(140, infoY, 60 * defender.soldiers / defender.maxSoldiers, 3);
                }
                break;
            }
            default:
                break;
        }
        // On the player's turn a fallen defender is removed as soon as the results stage is
        // reached; clearing its slot makes defender null on later frames, so the removal runs
        // once.
        if (playerTurn) {
            if (Game.moveCount < 1 && defender != null && defender.active) {
                Game.units[targetIndex].retreat();
                Game.units[targetIndex] = null;
            }
        } else if (finished && defender.active) {
            Game.units[targetIndex].retreat();
            Game.units[targetIndex] = null;
        }
        return finished;
    }

    /**
     * Draws the active unit at a given screen spot. Facing 3 reuses the facing-2 frames mirrored
     * and shifted right one 24-pixel tile. With effectPhase -1 the pose toggles every two stage
     * ticks (tick / 2 % 2); otherwise effectPhase selects the pose.
     */
    private void drawUnitSprite(Graphics g, int x, int y, int effectPhase) {
        byte spriteKind = Game.activeUnit.facing;
        boolean flip = false;
        if (Game.activeUnit.facing == 3) {
            x += 24;
            spriteKind = 2;
            flip = true;
        }
        if (effectPhase == -1) {
            // The sprite set is chosen by the unit's phase, then its typeId, then spriteKind.
            super.unitSprites[Game.activeUnit.phase][Game.activeUnit.stats.typeId][spriteKind]
                    .paintIndexed(Game.tick / 2 % 2, g, x, y, flip);
            return;
        }
        super.unitSprites[Game.activeUnit.phase][Game.activeUnit.stats.typeId][spriteKind]
                .paintIndexed(effectPhase, g, x, y, flip);
    }

    /**
     * Full status card for Game.activeUnit. Values in brackets appear only while the unit is
     * hurt and are base stats scaled down by 100. activeUnit must be non-null.
     */
    private void drawUnitStatus(Graphics g) {
        // x tracks the text column: 20 + 8 = 28, then +40 with a portrait (name at 68, level
        // right-aligned at 168, bar outline at 78, fill at 79) or +20 without one (48, 148, 58,
        // 59).
        int x = 20;
        drawPanel(g, 20, 40, 200, 170, 16377235);
        x += 8;
        if (Game.activeUnit.id < super.portraits.length) {
            g.drawImage(super.portraits[Game.activeUnit.id], 28, 52, 20);
            x += 40;
        } else {
            x += 20;
        }
        g.setColor(0);
        g.drawString(Game.activeUnit.stats.name, x, 52, 20);
        x += 100;
        g.drawString("Lv" + Game.activeUnit.level, x, 52, 24);
        x -= 90;
        g.drawRect(x, 70, 61, 4);
        x++;
        g.setColor(12189696);
        g.fillRect(x, 71, 60, 3);
        g.setColor(16777215);
        g.fillRect(x, 71, 60 * Game.activeUnit.soldiers / Game.activeUnit.maxSoldiers, 3);
        // hpX keeps the fill's x so the "Hp" text lines up under the bar.
        short hpX = (short) x;
        g.setColor(0);
        // 50 is the exp per level used by stepBattle.
        g.drawString("Exp" + Game.activeUnit.exp + "/" + 50, 120, 95, 20);
        // The colour chosen here also applies to the Hp and stat lines, until the reset before
        // "Mv".
        g.setColor(Game.activeUnit.hurt ? 16711680 : 0);
        g.drawString(Game.activeUnit.hurt ? "Hurt" : "Well", 30, 95, 20);
        g.drawString("Hp" + Game.activeUnit.soldiers + "/" + Game.activeUnit.maxSoldiers
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.soldiers + ")" : ""),
                hpX, 76, 20);
        g.drawString("Str" + Game.activeUnit.attack
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.attack / 100 + ")" : ""),
                30, 115, 20);
        g.drawString("Def" + Game.activeUnit.defense
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.defense / 100 + ")" : ""),
                120, 115, 20);
        g.drawString("Agi" + Game.activeUnit.intellect
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.intellect / 100 + ")" : ""),
                30, 135, 20);
        g.drawString("Int" + Game.activeUnit.speed
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.speed / 100 + ")" : ""),
                120, 135, 20);
        g.drawString("Cri" + Game.activeUnit.morale
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.morale / 100 + ")" : ""),
                30, 155, 20);
        g.setColor(0);
        g.drawString("Mv" + Game.activeUnit.stats.cost, 120, 155, 20);
        // "null" is printed when armIndex is -1, meaning nothing is equipped.
        g.drawString("Arm:" + ((Game.activeUnit.armIndex > -1) ? Game.items[Game.activeUnit.armIndex].name : "null"), 40, 175, 20);
    }

    /**
     * Runs deployment before a battle (subPhase 10), where phase 3 units are slots the player
     * fills with generals. Without slots it goes straight to state 13. While Game.waitCount is
     * positive a banner with menu label 21 is drawn once and the count runs down; after that
     * Game.moveCount picks the step: 0 browse the map, 1 confirm the start, 2 choose a general for
     * the slot under the cursor, 3 view a unit's status card.
     */
    private void updateStage(Graphics g) {
        // super.deployPhase is set by loadStage only when the stage file contains a kind 3 entry.
        if (!super.deployPhase) {
            setState((byte) 13);
            return;
        }
        if (Game.waitCount <= 0) {
            switch (Game.moveCount) {
                case 0:
                    if (isAnyKeyDown(okKeys)) {
                        if (Game.activeUnit != null) {
                            // On a slot the general list opens at its first page; the flag given
                            // to buildUnitChoices says whether the slot already holds a real
                            // general (id not -1).
                            if (Game.activeUnit.phase == 3) {
                                Game.moveCount = 2;
                                Game.pageOffset = 0;
                                Game.itemChoiceIndex = 0;
                                Game.buildUnitChoices(Game.unitListRows, Game.activeUnit.id != -1, (byte) 1);
                            } else {
                                Game.moveCount = 3;
                            }
                        } else {
                            // OK on an empty tile asks whether to start the battle.
                            Game.moveCount = 1;
                        }
                    } else if (isAnyKeyDown(backKeys)) {
                        // Back shows the status of a normal unit or a filled slot; on an empty
                        // slot or an empty tile it does nothing.
                        if (Game.activeUnit != null) {
                            if (Game.activeUnit.phase != 3) {
                                Game.moveCount = 3;
                            } else if (Game.activeUnit.id != -1) {
                                Game.moveCount = 3;
                            }
                        }
                    } else if (moveCursorByKeys()) {
                        // Moving the cursor selects whatever unit stands on the new tile, or
                        // clears the selection on an empty one.
                        if (Game.unitGrid[Game.selectedY][Game.selectedX] != -1) {
                            Game.units[Game.unitGrid[Game.selectedY][Game.selectedX]].select();
                        } else {
                            Game.clearActiveUnit();
                        }
                    }
                    // Game.cameraSettled says whether the camera has settled. Input is
                    // ignored by moveCursorByKeys until scrolling reaches the cursor.
                    Game.cameraSettled = scrollCamera();
                    drawMap(g, (byte) 0);
                    drawUnits(g, true);
                    super.cursorAnim.paintFrame(0, g, Game.selectedScreenX, Game.selectedScreenY, false);
                    if (Game.activeUnit != null) {
                        // A slot without a general (id below 0) shows the turn and gold bar
                        // instead of a unit.
                        drawUnitPanel(g, (Game.activeUnit.id < 0) ? null : Game.activeUnit);
                    } else {
                        drawUnitPanel(g, null);
                    }
                    break;

                case 1:
                    drawMap(g, (byte) 0);
                    drawUnits(g, true);
                    super.cursorAnim.paintFrame(0, g, Game.selectedScreenX, Game.selectedScreenY, false);
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(statusBar, 0, Game.viewHeight, 20);
                    Game.drawOutlinedText(Game.getMenuLabel(2), 12, 308, g, 16777215, 0, 36);
                    Game.drawOutlinedText(Game.getMenuLabel(3), 228, 308, g, 16777215, 0, 40);
                    drawPanel(g, 70, 50, 100, 40, 16377235);
                    g.setColor(0);
                    g.drawString("Start Game", 120, 60, 17);
                    // Keys 17 and 14 start the battle; key 18 returns to browsing.
                    if (isKeyPressed((byte) 17) || isKeyPressed((byte) 14)) {
                        // Before starting, empty slots are removed from the grid and from
                        // Game.units and filled slots become phase 0 with mark set to their index,
                        // so no phase 3 unit remains among the first allyCount.
                        for (byte i = 0; i < Game.allyCount; i++) {
                            if (Game.units[i].phase == 3) {
                                if (Game.units[i].id < 0) {
                                    Game.unitGrid[Game.units[i].row][Game.units[i].col] = -1;
                                    Game.units[i] = null;
                                } else {
                                    Game.units[i].phase = 0;
                                    Game.units[i].mark = i;
                                }
                            }
                        }
                        // State 13 shows the victory and defeat conditions before the first turn.
                        setState((byte) 13);
                    } else if (isKeyPressed((byte) 18)) {
                        Game.moveCount = 0;
                    }
                    break;

                case 2:
                    drawMap(g, (byte) 0);
                    drawUnits(g, true);
                    super.cursorAnim.paintFrame(0, g, Game.selectedScreenX, Game.selectedScreenY, false);
                    if (isAnyKeyDown(okKeys)) {
                        // The slot index comes from the cursor tile; Game.activeUnit is that slot,
                        // selected before this step began, and its row and column are used for the
                        // new general.
                        byte tileIdx = Game.unitGrid[Game.selectedY][Game.selectedX];
                        switch (Game.generalChoices[Game.itemChoiceIndex]) {
                            // -2 is the "Leave" entry: the current occupant gets phase 0 and
                            // active set, and a new Unit takes the slot at the cursor tile.
                            case -2:
                                Game.units[tileIdx].phase = 0;
                                Game.units[tileIdx].active = true;
                                Game.units[tileIdx] = new Unit();
                                Game.units[tileIdx].setPosition(Game.selectedY, Game.selectedX);
                                Game.units[tileIdx].select();
                                Game.moveCount = 0;
                                break;
                            // -1 marks the end of the list, so OK there does nothing.
                            case -1:
                                break;
                            default:
                                // A slot holding a real general releases it before the new one is
                                // placed.
                                if (Game.units[tileIdx].id != -1) {
                                    Game.units[tileIdx].phase = 0;
                                    Game.units[tileIdx].active = true;
                                }
                                // The chosen general becomes the slot: phase 3, on the slot's
                                // tile, facing 2, active false, stored at the slot index and
                                // selected.
                                Game.generals[Game.generalChoices[Game.itemChoiceIndex]].phase = 3;
                                Game.generals[Game.generalChoices[Game.itemChoiceIndex]].setPosition(Game.activeUnit.row, Game.activeUnit.col);
                                Game.generals[Game.generalChoices[Game.itemChoiceIndex]].facing = 2;
                                Game.generals[Game.generalChoices[Game.itemChoiceIndex]].active = false;
                                Game.units[tileIdx] = Game.generals[Game.generalChoices[Game.itemChoiceIndex]];
                                Game.units[tileIdx].select();
                                Game.moveCount = 0;
                                break;
                        }
                    } else if (isAnyKeyDown(backKeys)) {
                        Game.moveCount = 0;
                    } else if (moveCursor()) {
                        // A page change rebuilds the general list with the same flag used when the
                        // step began.
                        Game.buildUnitChoices(Game.unitListRows, Game.activeUnit.id != -1, (byte) 1);
                    }
                    // The bottom panel previews the highlighted entry: the slot itself for
                    // "Leave", the turn and gold bar for the end marker, otherwise the general.
                    if (Game.generalChoices[Game.itemChoiceIndex] == -2) {
                        drawUnitPanel(g, Game.activeUnit);
                    } else if (Game.generalChoices[Game.itemChoiceIndex] == -1) {
                        drawUnitPanel(g, null);
                    } else {
                        drawUnitPanel(g, Game.generals[Game.generalChoices[Game.itemChoiceIndex]]);
                    }
                    // The list sits at the right edge, 90 wide, 20 pixels per row plus 16 for the
                    // border.
                    drawItemEntries(g, 150, 0, 90, 16 + Game.unitListRows * 20, 20, true);
                    break;

                case 3:
                    // Any OK or back key returns to browsing; the card is still drawn this frame.
                    if (isAnyKeyDown(okKeys) || isAnyKeyDown(backKeys)) {
                        Game.moveCount = 0;
                    }
                    drawMap(g, (byte) 0);
                    drawUnits(g, true);
                    super.cursorAnim.paintFrame(0, g, Game.selectedScreenX, Game.selectedScreenY, false);
                    drawUnitPanel(g, null);
                    if (Game.activeUnit != null) {
                        drawUnitStatus(g);
                    }
                    break;

                default:
                    break;
            }
        } else {
            // screenDrawn keeps the banner from being redrawn on each frame of the countdown.
            Game.waitCount--;
            if (!super.screenDrawn) {
                drawMap(g, (byte) 0);
                drawUnits(g, true);
                drawUnitPanel(g, null);
                drawPanel(g, 70, 50, 100, 40, 16377235);
                g.setColor(0);
                g.drawString(Game.getMenuLabel(21), 120, 60, 17);
                super.screenDrawn = true;
            }
        }
    }

    /**
     * Shows the defeat panel once, then waits Game.moveCount frames before "Press OK!" appears and
     * keys are read. Losing the first stage returns to the main menu. Otherwise item counts and
     * hurt flags are restored from the snapshot loadStage took, each general's stats are
     * recomputed, active is set on every remaining unit and the town screen (screen 4) follows.
     */
    private void drawDefeat(Graphics g) {
        if (!super.screenDrawn) {
            drawMap(g, (byte) 0);
            drawUnits(g, true);
            drawUnitPanel(g, null);
            drawPanel(g, -1, 20, 200, 60, 16377235);
            g.setColor(0);
            g.drawString("Failed", 120, 30, 17);
            super.screenDrawn = true;
        }
        if (Game.moveCount > 0) {
            Game.moveCount--;
            return;
        }
        g.setColor(0);
        g.drawString("Press OK!", 120, 50, 17);
        if (!isAnyKeyDown(okKeys) && !isAnyKeyDown(backKeys)) {
            return;
        }
        // The dialogue script is dropped so nothing from this battle continues.
        super.script = null;
        // Losing stage 0 goes to the main menu with menuChoice 1 instead of the town.
        if (Game.stageIndex == 0) {
            switchScreen((byte) 2, (byte) 0);
            super.menuChoice = 1;
            return;
        }
        // savedCounts and savedHurt must have been filled before the battle started, with
        // lengths matching Game.items and Game.generalCount.
        for (int i = 0; i < Game.items.length; i++) {
            Game.items[i].count = savedCounts[i];
        }
        for (byte i = 0; i < Game.generalCount; i++) {
            Game.generals[i].hurt = savedHurt[i];
            // Stats are recomputed after the hurt flag is restored so the two agree.
            Game.generals[i].recalcStats();
        }
        for (byte i = 0; i < Game.allyCount; i++) {
            if (Game.units[i] != null) {
                Game.units[i].active = true;
            }
        }
        // Screen 4 is the town branch of paint.
        switchScreen((byte) 4, (byte) 0);
    }

    /**
     * Shows the victory panel with the stage reward once, then after Game.moveCount frames and a
     * key tears the battle down and advances. The order is: unload the map, clear the selection,
     * remove generals for stages 5, 6 and 9, add this stage's new generals, set active on
     * remaining units, discard Game.units, credit the reward and advance Game.stageIndex.
     */
    private void drawVictory(Graphics g) {
        if (!super.screenDrawn) {
            drawMap(g, (byte) 0);
            drawUnits(g, true);
            drawUnitPanel(g, null);
            drawPanel(g, -1, 20, 200, 80, 16377235);
            Game.drawOutlinedText("Win", 120, 30, g, 16711680, 16776960, 17);
            g.drawString("Got " + Game.getStageFunds() + " gold", 120, 50, 17);
            super.screenDrawn = true;
        }
        if (Game.moveCount > 0) {
            Game.moveCount--;
            return;
        }
        g.setColor(0);
        g.drawString("Press OK!", 120, 70, 17);
        if (!isAnyKeyDown(okKeys) && !isAnyKeyDown(backKeys)) {
            return;
        }
        loader.unloadMap();
        Game.clearActiveUnit();
        switch (Game.stageIndex) {
            case 5:
                Game.removeGeneralOfType(8, true);
                break;
            case 6:
                Game.removeGeneralOfType(2, false);
                break;
            case 9:
                Game.removeGeneralOfType(10, false);
                break;
            default:
                break;
        }
        // stageUnits[stageIndex] holds the level at index 0 and general ids from index 1, passed
        // to addGeneral as (id, level) like loadStage does; a row of length 1 adds nobody.
        for (byte i = 1; i < Game.stageUnits[Game.stageIndex].length; i++) {
            Game.addGeneral(Game.stageUnits[Game.stageIndex][i], Game.stageUnits[Game.stageIndex][0]);
        }
        for (byte i = 0; i < Game.allyCount; i++) {
            if (Game.units[i] != null) {
                Game.units[i].active = true;
            }
        }
        // The array is replaced only after the loops above have read the old one.
        Game.units = new Unit[50];
        // Game.gold is the money shown after "$": it gets the reward the panel showed.
        Game.gold += Game.getStageFunds();
        // Stages run 0 to 12; once the increment reaches 13, drawStory's check of stageIndex
        // against 13 makes its crawl end at the main menu.
        if (++Game.stageIndex < 13) {
            switchScreen((byte) 4, (byte) 0);
        } else {
            switchScreen((byte) 4, (byte) 1);
        }
    }

    /**
     * Draws an inventory page from Game.inventoryChoices with the highlighted row, for the battle
     * item menu and the town screens. selectedItem chooses the columns: 0 shows name and count; a
     * positive value adds the sell price, which is the item's price; a negative value adds the buy
     * price, twice the price. An item priced 30 lists at 60 to buy and 30 to sell. The border is
     * drawn only when drawBg is set; town screens draw theirs into screenBuffer.
     */
    private void drawItemList(Graphics g, int x, int y, int w, int h, int lineHeight, boolean drawBg, int selectedItem) {
        if (drawBg) {
            drawPanel(g, x, y, w, h, 16375618);
        }
        // Contents sit 8 pixels inside the panel.
        y += 8;
        x += 8;
        g.setColor(16777215);
        // The highlight is filled before the text so the text sits on top of it.
        g.fillRect(x, y + Game.itemChoiceIndex * lineHeight, w - 16, lineHeight);
        g.setColor(0);
        if (Game.itemPageState == 0) {
            g.drawString("No item", x, y, 20);
            return;
        }
        if (selectedItem == 0) {
            // The list ends at Game.itemListRows rows or at the first -1 entry, whichever comes
            // first.
            for (byte i = 0; i < Game.itemListRows && Game.inventoryChoices[i] != -1; i++) {
                g.drawString(Game.items[Game.inventoryChoices[i]].name, x, y + i * lineHeight, 20);
                g.drawString(Game.items[Game.inventoryChoices[i]].count + "", x + w - 16, y + i * lineHeight, 24);
            }
        } else {
            for (byte i = 0; i < Game.itemListRows && Game.inventoryChoices[i] != -1; i++) {
                g.drawString(Game.items[Game.inventoryChoices[i]].name, x, y + i * lineHeight, 20);
                // The count moves 60 pixels left to make room for the right-aligned price.
                g.drawString(Game.items[Game.inventoryChoices[i]].count + "", x + w - 76, y + i * lineHeight, 24);
                int price = (selectedItem > 0) ? Game.items[Game.inventoryChoices[i]].price : (Game.items[Game.inventoryChoices[i]].price << 1);
                g.drawString(price + "", x + w - 16, y + i * lineHeight, 24);
            }
        }
    }

    /**
     * Draws the visible map into a back buffer and copies it to g. The first call after mapDrawn
     * is cleared redraws every visible tile into backBuffers[0]; later calls redraw nothing when
     * the scroll position is unchanged, and after a scroll copy the previous buffer into the other
     * one shifted by the scroll distance and draw only the newly exposed edge columns and rows.
     * overlay applies only to tiles drawn in this call; tiles carried over from the previous
     * buffer keep the overlay they were drawn with.
     */
    private void drawMap(Graphics g, byte overlay) {
        try {
            if (!super.mapDrawn) {
                // tileCount restarts because drawTile refills highlightedUnits during the full
                // redraw.
                tileCount = 0;
                this.bufferIndex = 0;
                int endCol;
                // One extra column and row are drawn so a view not aligned to the 24-pixel tiles
                // still covers its partial edge tile. Game.tileCols bounds columns and
                // Game.tileRows bounds rows.
                if ((endCol = (Game.scrollX + 240) / 24 + 1) > Game.tileCols) {
                    endCol = Game.tileCols;
                }
                int endRow;
                if ((endRow = (Game.scrollY + Game.viewHeight) / 24 + 1) > Game.tileRows) {
                    endRow = Game.tileRows;
                }
                // Example: scrollX 30 gives startCol 1 and endCol 270 / 24 + 1 = 12, so columns 1
                // to 11 are drawn, the first starting at x -6.
                int startCol = Game.scrollX / 24;
                Graphics buffer = backBuffers[0].getGraphics();
                for (int row = Game.scrollY / 24; row < endRow; row++) {
                    int y = row * 24 - Game.scrollY;
                    for (int col = startCol; col < endCol; col++) {
                        drawTile(buffer, col * 24 - Game.scrollX, y, col, row, overlay, true);
                    }
                }
                backBuffers[0].getGraphics().drawImage(backBuffers[0], 0, 0, 20);
                super.mapDrawn = true;
            } else if (lastFocusX != Game.scrollX || lastFocusY != Game.scrollY) {
                tileCount = 0;
                byte previous = this.bufferIndex;
                // The buffers alternate so the previous frame can be read while the new one is
                // written.
                this.bufferIndex = (byte) (this.bufferIndex == 0 ? 1 : 0);
                Graphics buffer = backBuffers[this.bufferIndex].getGraphics();
                // The shift is old scroll minus new: scrolling right by 12 gives shiftX -12,
                // moving the old picture 12 pixels left and exposing 12 pixels on the right.
                int shiftX = lastFocusX - Game.scrollX;
                int shiftY = lastFocusY - Game.scrollY;
                // reuse the previous frame shifted, then redraw only the exposed edges
                buffer.drawImage(backBuffers[previous], shiftX, shiftY, 20);
                int startCol = Game.scrollX / 24;
                int startRow = Game.scrollY / 24;
                int endCol;
                // Here endCol and endRow are inclusive last indices, clamped to the map's last
                // column and row.
                if ((endCol = (Game.scrollX + 240) / 24) >= Game.tileCols) {
                    endCol = Game.tileCols - 1;
                }
                int endRow;
                if ((endRow = (Game.scrollY + Game.viewHeight) / 24) >= Game.tileRows) {
                    endRow = Game.tileRows - 1;
                }
                // If the exposed strip is wider than column endCol covers, column endCol - 1 is
                // drawn too. Example: scrollX 0 to 12 gives endCol 252 / 24 = 10 at x 228; 228 -
                // 240 = -12 is not greater than -12, so the single column from 228 to 252 covers
                // the exposed 228 to 240.
                if (shiftX < 0) {
                    int x = endCol * 24 - Game.scrollX;
                    boolean second = false;
                    int x2 = 0;
                    int col2 = 0;
                    if (x - 240 > shiftX) {
                        second = true;
                        x2 = x - 24;
                        col2 = endCol - 1;
                    }
                    for (int row = startRow; row <= endRow; row++) {
                        int y = row * 24 - Game.scrollY;
                        drawTile(buffer, x, y, endCol, row, overlay, false);
                        if (second) {
                            drawTile(buffer, x2, y, col2, row, overlay, false);
                        }
                    }
                } else if (shiftX > 0) {
                    // Example: scrollX 24 to 12 gives shiftX 12 and startCol 0 at x -12; 12 -
                    // (-12) = 24 is not over 24, so column 0 alone covers the exposed 0 to 12.
                    int x = startCol * 24 - Game.scrollX;
                    boolean second = false;
                    int x2 = 0;
                    int col2 = 0;
                    if (shiftX - x > 24) {
                        second = true;
                        x2 = x + 24;
                        col2 = startCol + 1;
                    }
                    for (int row = startRow; row <= endRow; row++) {
                        int y = row * 24 - Game.scrollY;
                        drawTile(buffer, x, y, startCol, row, overlay, false);
                        if (second) {
                            drawTile(buffer, x2, y, col2, row, overlay, false);
                        }
                    }
                }
                // Rows follow the same rules, with Game.viewHeight as the bottom of the view.
                if (shiftY < 0) {
                    int y = endRow * 24 - Game.scrollY;
                    boolean second = false;
                    int y2 = 0;
                    int row2 = 0;
                    if (y - Game.viewHeight > shiftY) {
                        second = true;
                        y2 = y - 24;
                        row2 = endRow - 1;
                    }
                    for (int col = startCol; col <= endCol; col++) {
                        int x = col * 24 - Game.scrollX;
                        drawTile(buffer, x, y, col, endRow, overlay, false);
                        if (second) {
                            drawTile(buffer, x, y2, col, row2, overlay, false);
                        }
                    }
                } else if (shiftY > 0) {
                    int y = startRow * 24 - Game.scrollY;
                    boolean second = false;
                    int y2 = 0;
                    int row2 = 0;
                    if (shiftY - y > 24) {
                        second = true;
                        y2 = y + 24;
                        row2 = startRow + 1;
                    }
                    for (int col = startCol; col <= endCol; col++) {
                        int x = col * 24 - Game.scrollX;
                        drawTile(buffer, x, y, col, startRow, overlay, false);
                        if (second) {
                            drawTile(buffer, x, y2, col, row2, overlay, false);
                        }
                    }
                }
                // Edge tiles are drawn with collection off, so after a scroll the visible-unit
                // list is rebuilt from every tile in range.
                for (int row = startRow; row <= endRow; row++) {
                    for (int col = startCol; col <= endCol; col++) {
                        if (Game.unitGrid[row][col] >= 0) {
                            highlightedUnits[tileCount++] = Game.unitGrid[row][col];
                        }
                    }
                }
            }
            // Recorded on every call, including unchanged frames, so the next scroll is measured
            // from the frame just shown.
            lastFocusX = Game.scrollX;
            lastFocusY = Game.scrollY;
            // When nothing scrolled, the current buffer is copied as it is and highlightedUnits
            // keeps its last contents.
            g.drawImage(backBuffers[this.bufferIndex], 0, 0, 20);
        } catch (Exception e) {
        }
    }

    /**
     * Draws one terrain tile at a screen position and stacks overlays on it: the movement image
     * where Game.reachableTiles is set (overlay 1), the attack image where Game.blockedTiles is
     * set (overlay 2), and the target image whenever Game.battleOver and Game.attackableTiles are
     * both true for the tile. With collectUnits the unit standing there is appended to
     * highlightedUnits.
     */
    private void drawTile(Graphics g, int x, int y, int col, int row, byte overlay, boolean collectUnits) {
        // terrainGrid values index tileImages directly.
        g.drawImage(super.tileImages[Game.terrainGrid[row][col]], x, y, 20);
        switch (overlay) {
            case 1:
                if (Game.reachableTiles[row][col]) {
                    g.drawImage(super.moveAreaImage, x, y, 20);
                }
                break;
            case 2:
                if (Game.blockedTiles[row][col]) {
                    g.drawImage(super.attackAreaImage, x, y, 20);
                }
                break;
            default:
                break;
        }
        if (Game.battleOver && Game.attackableTiles[row][col]) {
            g.drawImage(super.targetAreaImage, x, y, 20);
        }
        if (collectUnits && Game.unitGrid[row][col] >= 0) {
            highlightedUnits[tileCount++] = Game.unitGrid[row][col];
        }
    }

    /**
     * Draws the bottom status bar at Game.viewHeight, first resetting the clip to the full 240x320
     * because drawUnits and the menus narrow it. With a unit it shows portrait (only when unit.id
     * indexes portraits), name, level and soldier bar; with null it shows the 1-based turn number
     * at the left and gold right-aligned, so turnNumber 0 prints "Turn1 ".
     */
    private void drawUnitPanel(Graphics g, Unit unit) {
        g.setClip(0, 0, 240, 320);
        int y = Game.viewHeight;
        g.drawImage(super.statusBar, 0, y, 20);
        if (unit != null) {
            y += 2;
            if (unit.id < super.portraits.length) {
                g.drawImage(super.portraits[unit.id], 30, y + 6, 20);
            }
            y += 6;
            g.setColor(0);
            g.drawString(unit.stats.name, 70, y, 20);
            g.drawString("Lv" + unit.level, 170, y, 24);
            y += 20;
            g.drawRect(80, y, 61, 4);
            y++;
            g.setColor(12189696);
            g.fillRect(81, y, 60, 3);
            g.setColor(16777215);
            // Same 60-pixel fill rule as stepBattle: soldiers 30 of 120 fill 15 pixels.
            g.fillRect(81, y, 60 * unit.soldiers / unit.maxSoldiers, 3);
            return;
        }
        y += 12;
        g.setColor(0);
        g.drawString("Turn" + (Game.turnNumber + 1) + " ", 6, y, 20);
        g.drawString("$:" + Game.gold, 234, y, 24);
    }

    /**
     * Draws the changing part of a town screen over super.screenBuffer, which paint's town
     * branches fill with the fixed background once. Panels 0 and 1 serve the equipment screen
     * (general list, then item list with whether the highlighted item can be equipped), 2 and 3
     * the shop's buy and sell lists, 4 the barracks recruit list with the selected recruit's
     * stats, and 5 the clinic list with the cure fee.
     */
    private void drawTownPanel(Graphics g, byte panel) {
        switch (panel) {
            case 0:
                g.drawImage(super.screenBuffer, 0, 0, 20);
                // General list at the left, stats table to its right, and the equipped arm's
                // figures along the bottom.
                drawItemEntries(g, 0, 115, 75, 106, 18, false);
                drawStatsTable(g, 83, 118, menuLayout);
                // With no arm the line shows the general's name followed by "No arm".
                g.drawString(Game.activeUnit.armIndex == -1 ? Game.activeUnit.stats.name + "No arm"
                        : Game.items[Game.activeUnit.armIndex].name + "Att" + Game.items[Game.activeUnit.armIndex].power
                        + "Lif" + Game.items[Game.activeUnit.armIndex].durability
                        + "Cri" + Game.items[Game.activeUnit.armIndex].bonus, 120, 249, 17);
                return;
            case 1:
                g.drawImage(super.screenBuffer, 0, 0, 20);
                g.setColor(0);
                drawItemList(g, 30, 112, 180, 106, 18, false, 0);
                g.drawString(Game.getItemInfo(Game.inventoryChoices[Game.itemChoiceIndex]), 120, 226, 17);
                g.drawString("No arm:" + Game.activeUnit.stats.name, 30, 258, 20);
                g.drawString(Game.activeUnit.level + "Lv", 170, 258, 20);
                g.drawString(Game.activeUnit.hurt ? "Hurt" : "Well", 30, 276, 20);
                g.drawString("Arm:" + (Game.activeUnit.armIndex > -1 ? Game.items[Game.activeUnit.armIndex].name : "null"), 90, 276, 20);
                if (Game.itemPageState != 0) {
                    // Only item indices above 4 get the can or cannot equip line, each in its own
                    // colour.
                    if (Game.inventoryChoices[Game.itemChoiceIndex] > 4) {
                        String equipText;
                        if (Game.activeUnit.canEquip(Game.inventoryChoices[Game.itemChoiceIndex])) {
                            equipText = "Can arm " + Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].name;
                            g.setColor(2468683);
                        } else {
                            equipText = "Can't arm " + Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].name;
                            g.setColor(16711680);
                        }
                        g.drawString(equipText, 120, 294, 17);
                    }
                }
                break;
            case 2: {
                g.drawImage(super.screenBuffer, 0, 0, 20);
                Game.drawOutlinedText("$ ", 120, 30, g, 16777215, 0, 17);
                Game.drawOutlinedText("Buy", 58, 86, g, 16777215, 0, 20);
                Game.drawOutlinedText("Sell", 103, 86, g, 16777215, 0, 20);
                Game.drawOutlinedText("Item", 47, 129, g, 16711680, 16776960, 20);
                Game.drawOutlinedText("Quan", 147, 129, g, 16711680, 16776960, 17);
                Game.drawOutlinedText("Price", 227, 129, g, 16711680, 16776960, 24);
                // The arrow shifts by 0, 1, 2, 1 pixels as Game.tick moves through 0 to 3.
                int blink = Game.tick % 4;
                // The arrow sits beside "Buy"; on the sell panel it moves to x 96 beside "Sell".
                super.arrowLeft.paint(g, 56 + (blink > 2 ? 1 : blink), 91, true);
                Game.drawOutlinedText(Game.gold + "", 120, 55, g, 16776960, 65280, 17);
                drawItemList(g, 35, 140, 200, 116, 20, false, -1);
                g.drawString(Game.getItemInfo(Game.inventoryChoices[Game.itemChoiceIndex]), 120, 295, 17);
                return;
            }
            case 3: {
                g.drawImage(super.screenBuffer, 0, 0, 20);
                Game.drawOutlinedText("$ ", 120, 30, g, 16777215, 0, 17);
                Game.drawOutlinedText("Buy", 58, 86, g, 16777215, 0, 20);
                Game.drawOutlinedText("Sell", 103, 86, g, 16777215, 0, 20);
                Game.drawOutlinedText("Item", 47, 129, g, 16711680, 16776960, 20);
                Game.drawOutlinedText("Quan", 147, 129, g, 16711680, 16776960, 17);
                Game.drawOutlinedText("Price", 227, 129, g, 16711680, 16776960, 24);
                int blink = Game.tick % 4;
                super.arrowLeft.paint(g, 96 + (blink > 2 ? 1 : blink), 91, true);
                Game.drawOutlinedText(Game.gold + "", 120, 55, g, 16776960, 65280, 17);
                drawItemList(g, 35, 140, 200, 116, 20, false, 1);
                g.drawString(Game.getItemInfo(Game.inventoryChoices[Game.itemChoiceIndex]), 120, 295, 17);
                return;
            }
            case 4: {
                g.drawImage(super.screenBuffer, 0, 0, 20);
                Game.drawOutlinedText("$", 120, 30, g, 16777215, 0, 17);
                Game.drawOutlinedText(Game.gold + "", 120, 55, g, 16776960, 65280, 17);
                g.setColor(16777215);
                // Game.waitCount is the selected recruit here; its row is highlighted at 110 +
                // waitCount * 20.
                g.fillRect(36, 110 + Game.waitCount * 20, 65, 20);
                g.setColor(0);
                // A null Game.recruitIds means nobody can be hired.
                if (Game.recruitIds == null) {
                    g.drawString("No", 46, 110, 20);
                    g.drawString("No employed", 157, 140, 17);
                    g.drawString("general", 157, 170, 17);
                    break;
                }
                for (byte i = 0; i < Game.recruits.length; i++) {
                    g.drawString(Game.recruits[i].stats.name, 36, 110 + i * 20, 20);
                }
                // Game.recruits[waitCount] must exist; paint keeps waitCount below
                // recruitIds.length.
                Unit recruit = Game.recruits[Game.waitCount];
                g.drawString(Game.typeNames[recruit.stats.typeId], 120, 110, 20);
                g.drawString(recruit.level + "Lv", 120, 130, 20);
                g.drawString("Mv" + recruit.stats.cost, 166, 130, 20);
                g.drawString("Hp" + recruit.maxSoldiers, 120, 150, 20);
                g.drawString("Str" + recruit.attack, 166, 150, 20);
                g.drawString("Def" + recruit.defense, 120, 170, 20);
                g.drawString("Agi" + recruit.intellect, 166, 170, 20);
                g.drawString("Int" + recruit.speed, 120, 190, 20);
                g.drawString("Cri" + recruit.morale, 166, 190, 20);
                // The same fee paint charges when hiring.
                g.drawString("Pri" + Game.hireFee(), 120, 210, 20);
                return;
            }
            case 5:
                g.drawImage(super.screenBuffer, 0, 0, 20);
                Game.drawOutlinedText("$ ", 120, 70, g, 16777215, 0, 17);
                Game.drawOutlinedText(Game.gold + "", 120, 90, g, 16776960, 65280, 17);
                drawItemEntries(g, 0, 110, 75, 106, 18, false);
                // itemPageState 0 means the list is empty; the stats table and fee need a selected
                // general.
                if (Game.itemPageState == 0) {
                    g.drawString("No injured general", 143, 145, 17);
                    g.drawString("No general need to crue", 55, 235, 20);
                    return;
                }
                drawStatsTable(g, 83, 113, menuLayout);
                // The same fee paint deducts when curing.
                g.drawString(Game.activeUnit.stats.name + "Cure Fee" + Game.cureFee(), 38, 235, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Plays the chapter intro, or the ending once Game.stageIndex has reached 13, in two steps
     * held in Game.moveCount. Step 0 scrolls super.storyLines upward with Game.subIndex as the y
     * of the first line; the ending then returns to the main menu. Step 1 grows a panel showing
     * the chapter number and title and waits for a key before the battle screen.
     */
    private void drawStory(Graphics g) {
        switch (Game.moveCount) {
            case 0: {
                drawBackdrop(g);
                g.setClip(0, 20, 240, 280);
                int line;
                if ((line = -Game.subIndex / 20) < 0) {
                    line = 0;
                }
                int y = Game.subIndex + line * 20;
                for (; line < super.storyLines.length && y < 300; line++, y += 20) {
                    // Brightness peaks mid-screen: y 150 gives 525, capped at 255; y 20 gives (150
                    // - 130) * 3 + 75 = 135. Red and green share the value and blue is 0.
                    int shade = (150 - Math.abs(Math.abs(y) - 150)) * 3 + 75;
                    g.setColor(shade > 255 ? 255 : shade, shade > 255 ? 255 : shade, 0);
                    g.drawString(super.storyLines[line], 20, y, 20);
                }
                // The text climbs 2 pixels a frame, 6 while an OK key is held.
                Game.subIndex -= 2;
                boolean fastScroll = false;
                // Reads the held-key bits in keysDown directly, so fast scrolling lasts as long as
                // the key stays down.
                for (int i = 0; i < okKeys.length; i++) {
                    if ((keysDown >>> okKeys[i] & 1) == 1) {
                        fastScroll = true;
                        break;
                    }
                }
                if (fastScroll) {
                    Game.subIndex -= 4;
                } else if (isAnyKeyDown(backKeys) && Game.stageIndex < 13) {
                    clearKeys();
                    Game.moveCount = 1;
                }
                // Ends once the last line reaches y 0: with 10 lines the limit is 20 - 200 = -180,
                // where the last line sits at -180 + 180 = 0.
                if (Game.subIndex <= 20 - super.storyLines.length * 20) {
                    clearKeys();
                    if (Game.stageIndex < 13) {
                        Game.moveCount = 1;
                        break;
                    }
                    // After the ending, the main menu.
                    switchScreen((byte) 2, (byte) 0);
                    return;
                }
                break;
            }
            case 1:
                if (!super.screenDrawn) {
                    drawBackdrop(g);
                    // drawGrowingPanel returns true once the panel is full size; the title is
                    // drawn on that frame only, and later frames leave it on screen while waiting
                    // for a key.
                    super.screenDrawn = drawGrowingPanel(g, 40, 4, 6);
                    if (super.screenDrawn) {
                        g.setClip(super.panelBounds[0], super.panelBounds[1], super.panelBounds[2], super.panelBounds[3]);
                        g.setColor(0);
                        g.setFont(super.largeFont);
                        Game.drawOutlinedText("Chapter " + (Game.stageIndex + 1) + "", 120, 100, g, 16777215, 0, 17);
                        String title = null;
                        switch (Game.stageIndex) {
                            case 0:
                                title = "Fetal Movement";
                                break;
                            case 1:
                                title = "Cyclone General";
                                break;
                            case 2:
                                title = "Righteousness";
                                break;
                            case 3:
                                title = "Lifeline";
                                break;
                            case 4:
                                title = "Lonely Tiger";
                                break;
                            case 5:
                                title = "Loyalty";
                                break;
                            case 6:
                                title = "Pure Pink";
                                break;
                            case 7:
                                title = "1 equal 1000";
                                break;
                            case 8:
                                title = "Turning Point";
                                break;
                            case 9:
                                title = "Thunder Sunset";
                                break;
                            case 10:
                                title = "Clean Sweep";
                                break;
                            case 11:
                                title = "Formidable";
                                break;
                            case 12:
                                title = "Tiger Army";
                                break;
                            default:
                                break;
                        }
                        Game.drawOutlinedText(title, 120, 130, g, 16776960, 16711680, 17);
                    }
                    return;
                }
                if (!isAnyKeyDown(backKeys) && !isAnyKeyDown(okKeys)) {
                    break;
                }
                // 10 is the subPhase value for which paint calls updateStage; the cursor and its
                // screen position are reset to the top-left tile.
                switchScreen((byte) 3, (byte) 10);
                Game.selectedX = 0;
                Game.selectedY = 0;
                Game.selectedScreenX = 0;
                Game.selectedScreenY = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Runs the battle item menu (subPhase 5). Until an item is used it shows the list and applies
     * the chosen item on OK; once super.itemUsed is set it plays the use animation in
     * Game.moveCount steps, 2 for the effect sprite and 1 for the floating text, then ends the
     * unit's turn. The animation reads the same inventoryChoices entry as the use did, so the list
     * must not be rebuilt in between.
     */
    private void drawItemMenu(Graphics g) {
        drawMap(g, (byte) 0);
        drawUnits(g, true);
        if (super.itemUsed) {
            drawUnitPanel(g, Game.activeUnit);
            switch (Game.moveCount) {
                case 1:
                    // Floating text: the amount restored for types 0 to 2, "Heal" for type 3 and
                    // "Kill" for type 4.
                    switch (Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].type) {
                        case 0:
                        case 1:
                        case 2: {
                            String powerStr = Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].power + "";
                            Game.drawOutlinedText(powerStr, Game.selectedScreenX + 12 + bounceOffsets[Game.waitCount],
                                    Game.selectedScreenY + 12 - Game.waitCount, g, 65280, 16777215, 17);
                            break;
                        }
                        case 3:
                            Game.drawOutlinedText("Heal", Game.selectedScreenX + 12 + bounceOffsets[Game.waitCount],
                                    Game.selectedScreenY + 12 - Game.waitCount, g, 65280, 16777215, 17);
                            break;
                        case 4:
                            Game.drawOutlinedText("Kill", Game.selectedScreenX + 12 + bounceOffsets[Game.waitCount],
                                    Game.selectedScreenY + 12 - Game.waitCount, g, 65280, 16777215, 17);
                            break;
                        default:
                            break;
                    }
                    // The text lasts bounceOffsets.length frames, 13.
                    if (++Game.waitCount >= bounceOffsets.length) {
                        Game.waitCount = 0;
                        Game.moveCount = 0;
                        openEndMenu(Game.activeUnit.finishTurn());
                    }
                    break;
                case 2:
                    // The item's durability field picks the effect sprite here.
                    super.effectSprites[Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].durability]
                            .paintFrame(Game.waitCount++, g, Game.selectedScreenX, Game.selectedScreenY, false);
                    if (Game.waitCount >= super.effectSprites[Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].durability].frameCount) {
                        Game.waitCount = 0;
                        Game.moveCount--;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // List height is 16 for the border plus 20 per row: 5 rows give 116.
        int h = 16 + Game.itemListRows * 20;
        g.setClip(100, 0, 140, h);
        drawItemList(g, 100, 0, 140, h, 20, true, 0);
        if (isAnyKeyDown(okKeys)) {
            if (Game.itemPageState != 0) {
                switch (Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].type) {
                    case 0:
                    case 1:
                    case 2:
                        // Types 0 to 2 restore power soldiers and are spent only when the unit is
                        // below its maximum, so a full unit keeps the item.
                        if (Game.activeUnit.soldiers < Game.activeUnit.maxSoldiers) {
                            Game.activeUnit.heal(Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].power);
                            Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].count--;
                            super.itemUsed = true;
                            playSound(healSound);
                        }
                        break;
                    case 3:
                        // Type 3 cures and is spent only on a hurt unit.
                        if (Game.activeUnit.hurt) {
                            Game.activeUnit.cure();
                            Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].count--;
                            super.itemUsed = true;
                            playSound(healSound);
                        }
                        break;
                    case 4:
                        // Type 4 hits every phase 1 unit among the first allyCount and is always
                        // spent: soldiers become 4/5, rounded down, so 52 becomes 208 / 5 = 41,
                        // and a result of 0 is raised to 1.
                        for (byte i = 0; i < Game.allyCount; i++) {
                            if (Game.units[i] != null && Game.units[i].phase == 1) {
                                Game.units[i].soldiers = (short) ((Game.units[i].soldiers << 2) / 5);
                                if (Game.units[i].soldiers <= 0) {
                                    Game.units[i].soldiers = 1;
                                }
                            }
                        }
                        Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].count--;
                        super.itemUsed = true;
                        playSound(magicSound);
                        break;
                    default:
                        break;
                }
                // itemUsed set means something was applied and counted down this frame.
                if (super.itemUsed) {
                    flashScreen(false);
                }
            }
        } else if (isAnyKeyDown(backKeys)) {
            // Back returns to the action menu state with both counters cleared.
            setState((byte) 3);
            Game.waitCount = 0;
            Game.moveCount = 0;
        } else if (moveCursor()) {
            // A page change rebuilds the rows; this frame's list already showed the old page.
            Game.buildItemChoices(Game.itemListRows, (byte) 1);
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(statusBar, 0, Game.viewHeight, 20);
        if (Game.itemPageState != 0) {
            // The highlighted item's description goes in the bottom bar.
            g.drawString(Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].description, 120, Game.viewHeight + 10, 17);
        } else {
            g.drawString("No item", 120, Game.viewHeight + 10, 17);
        }
    }

    /**
     * Draws the general list from Game.generalChoices, at most Game.unitListRows rows: -2 shows
     * "Leave", -1 ends the list, and any other value indexes Game.generals, with hurt generals in
     * a different colour. An empty list (itemPageState 0) shows "null". Used by deployment and by
     * the equipment and clinic panels.
     */
    private void drawItemEntries(Graphics g, int x, int y, int w, int h, int lineHeight, boolean drawBg) {
        if (drawBg) {
            drawPanel(g, x, y, w, h, 16375618);
        }
        y += 8;
        x += 8;
        g.setColor(16777215);
        g.fillRect(x, y + Game.itemChoiceIndex * lineHeight, w - 16, lineHeight);
        if (Game.itemPageState == 0) {
            g.setColor(0);
            g.drawString("null", x, y, 20);
            return;
        }
        for (byte i = 0; i < Game.unitListRows; i++) {
            switch (Game.generalChoices[i]) {
                case -2:
                    g.setColor(0);
                    g.drawString("Leave", x, y + i * lineHeight, 20);
                    break;
                case -1:
                    return;
                default:
                    g.setColor(Game.generals[Game.generalChoices[i]].hurt ? 16711680 : 0);
                    g.drawString(Game.generals[Game.generalChoices[i]].stats.name, x, y + i * lineHeight, 20);
                    break;
            }
        }
    }

    /**
     * Runs the action menu (subPhase 3) for Game.activeUnit. The menu at the top right lists
     * menuItems; keys 11 and 13 move the highlight with wrap-around, OK dispatches on the label id
     * (12 movement state 6, 13 items state 5, 14 status state 4, 15, 17 and 18 target selection
     * state 8, 16 ends the turn), and back either undoes a move made this turn or returns to the
     * cursor state.
     */
    private void drawCharacterMenu(Graphics g) {
        if (pendingMove) {
            if (advanceCursor()) {
                pendingMove = false;
            }
            drawMap(g, (byte) 0);
            drawUnits(g, true);
            super.cursorAnim.paintFrame(0, g, Game.selectedScreenX, Game.selectedScreenY, false);
            drawUnitPanel(g, Game.activeUnit);
        } else {
            drawMap(g, (byte) 0);
            drawUnits(g, true);
            super.cursorAnim.paintFrame(0, g, Game.selectedScreenX, Game.selectedScreenY, false);
            drawUnitPanel(g, Game.activeUnit);
            // Height is 16 plus 20 per entry: 5 entries give 116.
            int h = 16 + menuItemCount * 20;
            int y = 0;
            g.setClip(160, 0, 80, h);
            drawPanel(g, 160, 0, 80, h, 16375618);
            y += 8;
            g.setColor(16774607);
            // Highlight row at 8 + menuIndex * 20, matching the text rows that start at y 8.
            g.fillRect(168, 8 + super.menuIndex * 20, 64, 20);
            g.setColor(0);
            for (byte i = 0; i < menuItemCount; i++) {
                g.drawString(Game.getMenuLabel(menuItems[i]), 170, y, 20);
                y += 20;
            }
            // Up from the first entry wraps to the last and down from the last wraps to the first.
            if (isKeyPressed((byte) 11)) {
                if (--super.menuIndex < 0) {
                    super.menuIndex = (byte) (menuItemCount - 1);
                }
            } else if (isKeyPressed((byte) 13)) {
                if (++super.menuIndex >= menuItemCount) {
                    super.menuIndex = 0;
                }
            } else if (isAnyKeyDown(okKeys)) {
                switch (menuItems[super.menuIndex]) {
                    case 12:
                        // Clearing menuReady makes subPhase 6 call loader.prepareMove again.
                        menuReady = false;
                        setState((byte) 6);
                        return;
                    case 13:
                        setState((byte) 5);
                        break;
                    case 14:
                        setState((byte) 4);
                        return;
                    case 15:
                        setState((byte) 8);
                        return;
                    case 17:
                        setState((byte) 8);
                        return;
                    case 18:
                        setState((byte) 8);
                        return;
                    case 16:
                        // finishTurn's result decides in openEndMenu between the turn banner and
                        // the cursor state.
                        openEndMenu(Game.activeUnit.finishTurn());
                        return;
                    default:
                        break;
                }
            } else if (isAnyKeyDown(backKeys)) {
                // In swapMode the unit has already moved; its old tile and pixel position come
                // from Game.prevSelectedX/Y and prevPixelX/Y.
                if (swapMode) {
                    // undo the move and return to target selection
                    Unit unit = Game.activeUnit;
                    // The grid is cleared before the old tile gets mark, so a unit that stayed on
                    // its tile still ends with its mark there.
                    Game.unitGrid[unit.row][unit.col] = -1;
                    unit.col = Game.prevSelectedX;
                    unit.row = Game.prevSelectedY;
                    Game.unitGrid[unit.row][unit.col] = unit.mark;
                    unit.pixelX = Game.prevPixelX;
                    unit.pixelY = Game.prevPixelY;
                    setState((byte) 6);
                    swapMode = false;
                } else {
                    setState((byte) 1);
                }
            }
        }
    }

    /**
     * Draws Game.activeUnit's level and type, move, health state, soldiers, five stats, exp and
     * arm at 83 plus the x offsets in menuLayout and at y plus its y offsets. For a hurt unit each
     * stat line adds the base value in brackets and changes colour. Example: the Hp line uses
     * offsets (50, 17), so with y 118 it lands at (133, 135).
     */
    private static void drawStatsTable(Graphics g, int x, int y, short[][] menuLayout) {
        g.setColor(0);
        g.drawString("Lv" + Game.activeUnit.level + " " + Game.typeNames[Game.activeUnit.stats.typeId], 83 + menuLayout[0][0], y + menuLayout[0][1], 20);
        g.drawString("Mv" + Game.activeUnit.stats.cost, 83 + menuLayout[1][0], y + menuLayout[1][1], 20);
        g.drawString(Game.activeUnit.hurt ? "Hurt" : "Well", 83 + menuLayout[2][0], y + menuLayout[2][1], 20);
        g.setColor(Game.activeUnit.hurt ? 16711680 : 0);
        g.drawString("Hp" + Game.activeUnit.maxSoldiers
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.soldiers + ")" : ""),
                83 + menuLayout[3][0], y + menuLayout[3][1], 20);
        g.drawString("Str" + Game.activeUnit.attack
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.attack / 100 + ")" : ""),
                83 + menuLayout[4][0], y + menuLayout[4][1], 20);
        g.drawString("Def" + Game.activeUnit.defense
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.defense / 100 + ")" : ""),
                83 + menuLayout[5][0], y + menuLayout[5][1], 20);
        g.drawString("Agi" + Game.activeUnit.intellect
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.intellect / 100 + ")" : ""),
                83 + menuLayout[6][0], y + menuLayout[6][1], 20);
        g.drawString("Int" + Game.activeUnit.speed
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.speed / 100 + ")" : ""),
                83 + menuLayout[7][0], y + menuLayout[7][1], 20);
        g.drawString("Cri" + Game.activeUnit.morale
                        + (Game.activeUnit.hurt ? "(" + Game.activeUnit.stats.morale / 100 + ")" : ""),
                83 + menuLayout[8][0], y + menuLayout[8][1], 20);
        g.setColor(0);
        g.drawString("Exp" + Game.activeUnit.exp, 83 + menuLayout[9][0], y + menuLayout[9][1], 20);
        g.drawString("Arm" + ((Game.activeUnit.armIndex > -1) ? Game.items[Game.activeUnit.armIndex].name : "null"), 83 + menuLayout[10][0], y + menuLayout[10][1], 20);
    }

    /**
     * Draws each unit recorded in highlightedUnits by the last drawMap call. showActive false
     * skips selected units so the caller can draw the active unit elsewhere with drawUnitSprite.
     * Phase 3 slots blink: even ticks paint a filled 24x24 square, odd ticks show the assigned
     * general with phase 0 sprites. Other units use the end sprite for their facing once they have
     * acted, appear only on even ticks while active, and otherwise draw normally; selected units
     * switch pose every two ticks.
     */
    private void drawUnits(Graphics g, boolean showActive) {
        for (byte i = 0; i < tileCount; i++) {
            Unit unit = Game.units[highlightedUnits[i]];
            if (unit != null && (showActive || !unit.selected)) {
                switch (unit.phase) {
                    case 3:
                        if (Game.tick % 2 == 0) {
                            g.setClip(unit.getScreenX(), unit.getScreenY(), 24, 24);
                            g.setColor(65535);
                            g.fillRect(unit.getScreenX(), unit.getScreenY(), 24, 24);
                        } else if (unit.id != -1) {
                            unit.draw(g, super.unitSprites[0][unit.stats.typeId],
                                    unit.selected ? (Game.tick / 2) % 2 : 0);
                        }
                        break;
                    default:
                        if (unit.acted) {
                            super.endSprites[unit.stats.typeId].paintFrame(unit.facing, g,
                                    unit.getScreenX(), unit.getScreenY(), false);
                        } else if (unit.active) {
                            if (Game.tick % 2 == 0) {
                                unit.draw(g, super.unitSprites[unit.phase][unit.stats.typeId],
                                        unit.selected ? (Game.tick / 2) % 2 : 0);
                            }
                        } else {
                            unit.draw(g, super.unitSprites[unit.phase][unit.stats.typeId],
                                    unit.selected ? (Game.tick / 2) % 2 : 0);
                        }
                        break;
                }
            }
        }
    }

    // One flood-fill step: a tile is entered if its terrain cost is below 4 and it is not blocked.
    private static void expandReach(int row, int col, int rangeLeft, Vector stack) {
        int cost;
        // Terrain cost is terrainGrid / 20 + 1, so values 0 to 19 cost 1 and 60 or more give 4,
        // which cannot be entered; -99 marks tiles held by the other side.
        if ((cost = Game.terrainGrid[row][col] / 20 + 1) < 4 && Game.tileGrid[row][col] != -99) {
            int remaining = rangeLeft - cost;
            // tileGrid keeps the most movement left on arrival, and a tile is updated only when
            // this path leaves more. Tiles start at -1, so only remaining values of 0 or more are
            // stored.
            if (Game.tileGrid[row][col] < remaining) {
                Game.tileGrid[row][col] = (byte) remaining;
                // Movement left over: queued to expand further, and marked reachable when
                // computeMoveRange takes it from the queue.
                if (Game.tileGrid[row][col] > 0) {
                    stack.addElement(new byte[]{(byte) row, (byte) col, (byte) remaining});
                    return;
                }
                // Exactly 0 left: reachable, but the search stops here. A tile already queued can
                // be queued again when a better path is found.
                if (Game.tileGrid[row][col] == 0) {
                    Game.reachableTiles[row][col] = true;
                }
            }
        }
    }

    /**
     * AI turn planning. It computes the reachable area, gathers target candidates for the unit's
     * attack range, and picks a destination and target according to Game.activeUnit.aiMode. It
     * then sets aiState: 1 to end the turn, 6 to walk the traced path, 8 to attack in place.
     * Game.selectedIndex ends as the target unit index or -1. Any exception abandons the plan
     * silently.
     */
    public final void planMove() {
        try {
            // Fills tileGrid and reachableTiles from the unit's position; the candidate scan and
            // tracePath below depend on both.
            computeMoveRange();
            // Phase 0 units are the opponents for this planner; a healer looks at phase 1 units
            // instead.
            int targetOwner = 0;
            int maxRange;
            int minRange;
            // Attack ring per typeId: 2 and 4 reach 2 to 3 tiles, 5 reaches 1 to 3, 7 reaches 4 to
            // 5, and all others 1.
            switch (Game.activeUnit.stats.typeId) {
                case 2:
                case 4:
                    maxRange = 3;
                    minRange = 2;
                    break;
                case 5:
                    maxRange = 3;
                    minRange = 1;
                    break;
                case 6:
                    maxRange = 1;
                    minRange = 1;
                    targetOwner = 1;
                    break;
                case 7:
                    maxRange = 5;
                    minRange = 4;
                    break;
                default:
                    maxRange = 1;
                    minRange = 1;
                    break;
            }
            // blockedTiles is rebuilt on each plan; only aiMode 2 fills it.
            Game.blockedTiles = new boolean[Game.tileRows][Game.tileCols];
            moveTargetCount = 0;
            // aiMode 2 means the unit does not move. Candidates are units already within range of
            // its current tile, and blockedTiles is filled for the range overlay.
            if (Game.activeUnit.aiMode == 2) {
                // For each distance r the ring is walked by dx: |dx| equal to r gives the tile on
                // the same row, otherwise dy = r - |dx| gives one tile above and one below. r = 1
                // visits (row, col-1), (row+1, col), (row-1, col) and (row, col+1).
                for (int range = minRange; range <= maxRange; range++) {
                    for (int dx = -range; dx <= range; dx++) {
                        if (range == Math.abs(dx)) {
                            int col = Game.activeUnit.col + dx;
                            byte row = Game.activeUnit.row;
                            if (col >= 0 && col < Game.tileCols && Game.unitGrid[row][col] >= 0
                                    && Game.units[Game.unitGrid[row][col]].phase == targetOwner) {
                                addMoveTarget(row, col, Game.unitGrid[row][col]);
                            }
                        } else {
                            int dy = range - Math.abs(dx);
                            int col;
                            if ((col = Game.activeUnit.col + dx) >= 0 && col < Game.tileCols) {
                                int row;
                                if ((row = Game.activeUnit.row + dy) < Game.tileRows) {
                                    Game.blockedTiles[row][col] = true;
                                    if (Game.unitGrid[row][col] >= 0
                                            && Game.units[Game.unitGrid[row][col]].phase == targetOwner) {
                                        addMoveTarget(row, col, Game.unitGrid[row][col]);
                                    }
                                }
                                if ((row = Game.activeUnit.row - dy) >= 0) {
                                    Game.blockedTiles[row][col] = true;
                                    if (Game.unitGrid[row][col] >= 0
                                            && Game.units[Game.unitGrid[row][col]].phase == targetOwner) {
                                        addMoveTarget(row, col, Game.unitGrid[row][col]);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // A hurt healer can treat itself without moving.
                if (Game.activeUnit.stats.typeId == 6
                        && Game.activeUnit.soldiers < Game.activeUnit.maxSoldiers) {
                    addMoveTarget(Game.activeUnit.row, Game.activeUnit.col, Game.activeUnit.mark);
                }
                // Candidates are standing tiles around each target at distance minRange to
                // maxRange, kept only if reachable and either empty or the unit's own tile.
                for (int unitIdx = 0; unitIdx < Game.allyCount; unitIdx++) {
                    if (Game.units[unitIdx] != null && Game.units[unitIdx].phase == targetOwner) {
                        for (int range = minRange; range <= maxRange; range++) {
                            for (int dx = -range; dx <= range; dx++) {
                                if (Math.abs(dx) == range) {
                                    int col = Game.units[unitIdx].col + dx;
                                    byte row = Game.units[unitIdx].row;
                                    if (col >= 0 && col < Game.tileCols && Game.reachableTiles[row][col]
                                            && (Game.unitGrid[row][col] < 0 || Game.unitGrid[row][col] == Game.activeUnit.mark)) {
                                        addMoveTarget(row, col, unitIdx);
                                    }
                                } else {
                                    int dy = range - Math.abs(dx);
                                    int col;
                                    if ((col = Game.units[unitIdx].col + dx) >= 0 && col < Game.tileCols) {
                                        int row;
                                        if ((row = Game.units[unitIdx].row + dy) < Game.tileRows && Game.reachableTiles[row][col]
                                                && (Game.unitGrid[row][col] < 0 || Game.unitGrid[row][col] == Game.activeUnit.mark)) {
                                            addMoveTarget(row, col, unitIdx);
                                        }
                                        if ((row = Game.units[unitIdx].row - dy) >= 0 && Game.reachableTiles[row][col]
                                                && (Game.unitGrid[row][col] < 0 || Game.unitGrid[row][col] == Game.activeUnit.mark)) {
                                            addMoveTarget(row, col, unitIdx);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            byte destRow = 0;
            byte destCol = 0;
            // Stays -1 until a mode picks a target.
            Game.selectedIndex = -1;
            switch (Game.activeUnit.aiMode) {
                // Mode 0: attack the candidate whose standing tile is closest to the unit by row
                // plus column distance; the less-or-equal test lets later entries win ties.
                // Example: from (5,5), (5,7) is 2 away and (4,5) is 1, so (4,5) and its target are
                // chosen.
                case 0:
                    if (moveTargetCount > 0) {
                        byte bestIdx = 0;
                        int bestDist = 10000;
                        for (byte i = 0; i < moveTargetCount; i++) {
                            int dist;
                            if ((dist = Math.abs(Game.activeUnit.row - moveTargets[i][0]) + Math.abs(Game.activeUnit.col - moveTargets[i][1])) <= bestDist) {
                                bestDist = dist;
                                bestIdx = i;
                            }
                        }
                        byte tx = moveTargets[bestIdx][0];
                        byte ty = moveTargets[bestIdx][1];
                        Game.selectedIndex = moveTargets[bestIdx][2];
                        // Already standing on the chosen tile: attack without walking.
                        if (Game.activeUnit.row == tx && Game.activeUnit.col == ty) {
                            aiState = 8;
                        } else {
                            tracePath(tx, ty);
                            aiState = 6;
                        }
                    } else {
                        // No candidate: walk to the reachable empty tile closest to
                        // Game.units[Game.activeUnitIndex], which loadStage sets to the unit
                        // loaded with id 0.
                        int bestDist = 10000;
                        for (int row = 0; row < Game.tileRows; row++) {
                            for (byte col = 0; col < Game.tileCols; col++) {
                                int dist;
                                if (Game.reachableTiles[row][col] && Game.unitGrid[row][col] < 0
                                        && (dist = Math.abs(row - Game.units[Game.activeUnitIndex].row)
                                        + Math.abs(col - Game.units[Game.activeUnitIndex].col)) <= bestDist) {
                                    bestDist = dist;
                                    destRow = (byte) row;
                                    destCol = col;
                                }
                            }
                        }
                        Game.selectedIndex = -1;
                        if (Game.activeUnit.row == destRow && Game.activeUnit.col == destCol) {
                            aiState = 1;
                        } else {
                            tracePath(destRow, destCol);
                            aiState = 6;
                        }
                    }
                    break;
                case 1:
                    // Mode 1 never moves without a target.
                    if (moveTargetCount > 0) {
                        byte bestIdx = 0;
                        boolean found = false;
                        // A healer picks the candidate whose target lacks the most soldiers;
                        // targets at full strength never qualify, so with nobody hurt the turn
                        // ends.
                        if (Game.activeUnit.stats.typeId == 6) {
                            int bestHeal = 0;
                            for (byte i = 0; i < moveTargetCount; i++) {
                                int missing;
                                if ((missing = Game.units[moveTargets[i][2]].maxSoldiers - Game.units[moveTargets[i][2]].soldiers) > bestHeal) {
                                    bestHeal = missing;
                                    bestIdx = i;
                                    found = true;
                                }
                            }
                        } else {
                            int bestDist = 10000;
                            for (byte i = 0; i < moveTargetCount; i++) {
                                int dist;
                                if ((dist = Math.abs(Game.activeUnit.row - moveTargets[i][0]) + Math.abs(Game.activeUnit.col - moveTargets[i][1])) <= bestDist) {
                                    bestDist = dist;
                                    bestIdx = i;
                                }
                            }
                            found = true;
                        }
                        if (found) {
                            byte tx = moveTargets[bestIdx][0];
                            byte ty = moveTargets[bestIdx][1];
                            Game.selectedIndex = moveTargets[bestIdx][2];
                            if (Game.activeUnit.row == tx && Game.activeUnit.col == ty) {
                                aiState = 8;
                            } else {
                                tracePath(tx, ty);
                                aiState = 6;
                            }
                        } else {
                            aiState = 1;
                        }
                    } else {
                        aiState = 1;
                    }
                    break;
                case 2:
                    if (moveTargetCount > 0) {
                        // Mode 2 attacks a random candidate already in range of its current tile.
                        Game.selectedIndex = moveTargets[Game.nextRandomPositive() % moveTargetCount][2];
                        aiState = 8;
                    } else {
                        Game.selectedIndex = -1;
                        aiState = 1;
                    }
                    break;
                case 3: {
                    boolean found = false;
                    // Mode 3 first looks for a candidate whose target has id 0 and takes the first
                    // one in scan order.
                    if (moveTargetCount > 0) {
                        for (byte i = 0; i < moveTargetCount; i++) {
                            if (Game.units[moveTargets[i][2]].id == 0) {
                                found = true;
                                destRow = moveTargets[i][0];
                                destCol = moveTargets[i][1];
                                Game.selectedIndex = moveTargets[i][2];
                                break;
                            }
                        }
                    }
                    if (found) {
                        if (Game.activeUnit.row == destRow && Game.activeUnit.col == destCol) {
                            aiState = 8;
                        } else {
                            tracePath(destRow, destCol);
                            aiState = 6;
                        }
                        break;
                    }
                    // Otherwise it walks like mode 0's fallback and attacks only if the tile it
                    // picks is also a candidate standing tile.
                    int bestDist = 10000;
                    for (int row = 0; row < Game.tileRows; row++) {
                        for (byte col = 0; col < Game.tileCols; col++) {
                            int dist;
                            if (Game.reachableTiles[row][col] && Game.unitGrid[row][col] < 0
                                    && (dist = Math.abs(row - Game.units[Game.activeUnitIndex].row)
                                    + Math.abs(col - Game.units[Game.activeUnitIndex].col)) <= bestDist) {
                                bestDist = dist;
                                destRow = (byte) row;
                                destCol = col;
                            }
                        }
                    }
                    // Candidate rows hold standing tiles here, so a match means a target is in
                    // range from the destination.
                    for (byte i = 0; i < moveTargetCount; i++) {
                        if (destRow == moveTargets[i][0] && destCol == moveTargets[i][1]) {
                            Game.selectedIndex = moveTargets[i][2];
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        if (Game.activeUnit.row == destRow && Game.activeUnit.col == destCol) {
                            aiState = 8;
                        } else {
                            tracePath(destRow, destCol);
                            aiState = 6;
                        }
                    } else {
                        // No target from there: walk only; selectedIndex stays -1, so subPhase 6
                        // ends the turn on arrival.
                        tracePath(destRow, destCol);
                        aiState = 6;
                    }
                    break;
                }
                // Heads for the reachable empty tile nearest to the point held in
                // Game.goalRow/goalCol.
                case 4: {
                    int bestDist = 10000;
                    boolean found = false;
                    for (int row = 0; row < Game.tileRows; row++) {
                        for (byte col = 0; col < Game.tileCols; col++) {
                            int dist;
                            if (Game.reachableTiles[row][col] && Game.unitGrid[row][col] < 0
                                    && (dist = Math.abs(row - Game.goalRow) + Math.abs(col - Game.goalCol)) <= bestDist) {
                                bestDist = dist;
                                destRow = (byte) row;
                                destCol = col;
                            }
                        }
                    }
                    // As in mode 3, attack only when the chosen tile is a candidate standing tile.
                    for (byte i = 0; i < moveTargetCount; i++) {
                        if (destRow == moveTargets[i][0] && destCol == moveTargets[i][1]) {
                            Game.selectedIndex = moveTargets[i][2];
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        if (Game.activeUnit.row == destRow && Game.activeUnit.col == destCol) {
                            aiState = 8;
                        } else {
                            tracePath(destRow, destCol);
                            aiState = 6;
                        }
                    } else {
                        tracePath(destRow, destCol);
                        aiState = 6;
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    // Walks from the destination along rising step values until the unit's own tile is reached.
    private static void tracePath(byte row, byte col) {
        // bestValue carries over between steps, so each step needs a strictly higher value than
        // the one before; values rise toward the unit because expandReach stores the movement
        // left.
        byte bestValue = -1;
        // pathBuffer[0] is the destination; the unit's own tile ends up at pathBuffer[pathIndex].
        Game.pathBuffer[0][0] = row;
        Game.pathBuffer[0][1] = col;
        byte nextRow = row;
        byte nextCol = col;
        // Example: a cost-4 unit at (2,2) heading for (2,4) over cost-1 tiles has 3 at (2,3) and 2
        // at (2,4); step 1 picks (2,3), step 2 finds 4 at (2,2), equal to the cost, so pathIndex
        // becomes 2.
        for (byte step = 1; step < Game.pathBuffer.length; step++) {
            // Neighbours are checked up, down, left, right; a later one replaces an earlier one
            // only with a strictly higher value.
            if (row > 0 && Game.tileGrid[row - 1][col] > bestValue) {
                bestValue = Game.tileGrid[row - 1][col];
                nextRow = (byte) (row - 1);
                nextCol = col;
            }
            if (row < Game.tileRows - 1 && Game.tileGrid[row + 1][col] > bestValue) {
                bestValue = Game.tileGrid[row + 1][col];
                nextRow = (byte) (row + 1);
                nextCol = col;
            }
            if (col > 0 && Game.tileGrid[row][col - 1] > bestValue) {
                bestValue = Game.tileGrid[row][col - 1];
                nextRow = row;
                nextCol = (byte) (col - 1);
            }
            if (col < Game.tileCols - 1 && Game.tileGrid[row][col + 1] > bestValue) {
                bestValue = Game.tileGrid[row][col + 1];
                nextRow = row;
                nextCol = (byte) (col + 1);
            }
            // Only the unit's own tile is seeded with stats.cost, and every other tile holds less,
            // so reaching that value means the walk is home.
            if (bestValue == Game.activeUnit.stats.cost) {
                Game.pathIndex = step;
                Game.pathBuffer[step][0] = nextRow;
                Game.pathBuffer[step][1] = nextCol;
                return;
            }
            Game.pathBuffer[step][0] = nextRow;
            Game.pathBuffer[step][1] = nextCol;
            row = nextRow;
            col = nextCol;
        }
    }

    /**
     * Marks the attack ring of Game.activeUnit around its current tile in a fresh
     * Game.blockedTiles and returns whether a valid target stands inside it. isEnemyScan true
     * looks for phase 1 units and false for phase 0; a healer (typeId 6) reverses this to look at
     * its own side, also marks its own tile, and counts only units below maximum soldiers, itself
     * included. The player's target choice in subPhase 8 accepts only tiles marked here.
     */
    private static boolean markThreatTiles(boolean isEnemyScan) {
        boolean found = false;
        int targetPhase = isEnemyScan ? 1 : 0;
        Game.blockedTiles = new boolean[Game.tileRows][Game.tileCols];
        int maxRange;
        int minRange;
        // Same ranges as planMove.
        switch (Game.activeUnit.stats.typeId) {
            case 2:
            case 4:
                maxRange = 3;
                minRange = 2;
                break;
            case 5:
                maxRange = 3;
                minRange = 1;
                break;
            case 6:
                maxRange = 1;
                minRange = 1;
                targetPhase = isEnemyScan ? 0 : 1;
                break;
            case 7:
                maxRange = 5;
                minRange = 4;
                break;
            default:
                maxRange = 1;
                minRange = 1;
                break;
        }
        if (Game.activeUnit.stats.typeId == 6) {
            Game.blockedTiles[Game.activeUnit.row][Game.activeUnit.col] = true;
            if (Game.activeUnit.soldiers < Game.activeUnit.maxSoldiers) {
                found = true;
            }
        }
        // Same ring walk as planMove: r = 2 visits 8 tiles, (row, col±2), (row±1, col±1) and
        // (row±2, col).
        for (int dist = minRange; dist <= maxRange; dist++) {
            for (int dx = -dist; dx <= dist; dx++) {
                if (dist == Math.abs(dx)) {
                    int col = Game.activeUnit.col + dx;
                    byte row = Game.activeUnit.row;
                    if (col >= 0 && col < Game.tileCols) {
                        Game.blockedTiles[row][col] = true;
                        if (Game.unitGrid[row][col] >= 0
                                && Game.units[Game.unitGrid[row][col]].phase == targetPhase) {
                            if (Game.activeUnit.stats.typeId == 6) {
                                if (Game.units[Game.unitGrid[row][col]].soldiers < Game.units[Game.unitGrid[row][col]].maxSoldiers) {
                                    found = true;
                                }
                            } else {
                                found = true;
                            }
                        }
                    }
                } else {
                    int dy = dist - Math.abs(dx);
                    int col;
                    if ((col = Game.activeUnit.col + dx) >= 0 && col < Game.tileCols) {
                        int row;
                        if ((row = Game.activeUnit.row + dy) < Game.tileRows) {
                            Game.blockedTiles[row][col] = true;
                            if (Game.unitGrid[row][col] >= 0
                                    && Game.units[Game.unitGrid[row][col]].phase == targetPhase) {
                                if (Game.activeUnit.stats.typeId == 6) {
                                    if (Game.units[Game.unitGrid[row][col]].soldiers < Game.units[Game.unitGrid[row][col]].maxSoldiers) {
                                        found = true;
                                    }
                                } else {
                                    found = true;
                                }
                            }
                        }
                        if ((row = Game.activeUnit.row - dy) >= 0) {
                            Game.blockedTiles[row][col] = true;
                            if (Game.unitGrid[row][col] >= 0
                                    && Game.units[Game.unitGrid[row][col]].phase == targetPhase) {
                                if (Game.activeUnit.stats.typeId == 6) {
                                    if (Game.units[Game.unitGrid[row][col]].soldiers < Game.units[Game.unitGrid[row][col]].maxSoldiers) {
                                        found = true;
                                    }
                                } else {
                                    found = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Returns a facing code with the same values the movement keys set in subPhase 6: 0 toward a
     * lower row, 1 toward a higher row, 2 toward a lower column, 3 toward a higher column. In
     * subPhase 6 it follows the last path step and does not read targetIndex; in subPhase 8 it
     * faces the unit at targetIndex; otherwise it returns 1.
     */
    private byte getFacing(int targetIndex) {
        byte otherUnitRow;
        byte otherUnitCol;
        byte heading = 1;
        byte selectedX;
        byte selectedY;
        byte deltaX;
        byte deltaY;
        switch (super.subPhase) {
            case 6:
                // pathIndex + 1 must still be inside pathBuffer. That holds because state 6 lowers
                // pathIndex before this is called.
                if (Game.pathBuffer[Game.pathIndex][0] > Game.pathBuffer[Game.pathIndex + 1][0]) {
                    heading = 1;
                } else if (Game.pathBuffer[Game.pathIndex][0] < Game.pathBuffer[Game.pathIndex + 1][0]) {
                    heading = 0;
                } else if (Game.pathBuffer[Game.pathIndex][1] > Game.pathBuffer[Game.pathIndex + 1][1]) {
                    heading = 3;
                } else if (Game.pathBuffer[Game.pathIndex][1] < Game.pathBuffer[Game.pathIndex + 1][1]) {
                    heading = 2;
                }
                break;
            case 8:
                otherUnitRow = Game.activeUnit.row;
                otherUnitCol = Game.activeUnit.col;
                selectedX = Game.units[targetIndex].row;
                selectedY = Game.units[targetIndex].col;
                // deltaX is the target's row minus the unit's row and deltaY the column
                // difference.
                deltaX = (byte) (selectedX - otherUnitRow);
                deltaY = (byte) (selectedY - otherUnitCol);
                // The larger difference wins, and equal differences choose a column direction: row
                // difference -2 with column difference +2 gives 3.
                if (deltaX < 0) {
                    if (Math.abs(deltaY) < Math.abs(deltaX)) {
                        heading = 0;
                    } else if (deltaY > 0) {
                        heading = 3;
                    } else {
                        heading = 2;
                    }
                } else if (Math.abs(deltaY) < Math.abs(deltaX)) {
                    heading = 1;
                } else if (deltaY > 0) {
                    heading = 3;
                } else {
                    heading = 2;
                }
                break;
            default:
                heading = 1;
                break;
        }
        return heading;
    }

    /**
     * Rebuilds menuItems for the active unit in a fixed order: 12 only before moving; then 17 for
     * type 5, 18 for type 6 or 15 otherwise when markThreatTiles finds a target; then 13; 14 only
     * before moving; and 16 last. At most 5 of the 10 slots are used. The call to markThreatTiles
     * also refills Game.blockedTiles for the unit's current tile, which target selection relies
     * on.
     */
    private void buildActionMenu() {
        menuItems = new byte[10];
        menuItemCount = 0;
        if (!swapMode) {
            menuItems[menuItemCount++] = 12;
        }
        // With playerTurn true the scan looks for phase 1 targets, or phase 0 for a healer.
        if (markThreatTiles(super.playerTurn)) {
            switch (Game.activeUnit.stats.typeId) {
                case 5:
                    menuItems[menuItemCount++] = 17;
                    break;
                case 6:
                    menuItems[menuItemCount++] = 18;
                    break;
                default:
                    menuItems[menuItemCount++] = 15;
                    break;
            }
        }
        menuItems[menuItemCount++] = 13;
        if (!swapMode) {
            menuItems[menuItemCount++] = 14;
        }
        menuItems[menuItemCount++] = 16;
    }

    /**
     * Flood-fills Game.tileGrid with the movement left on arrival at each tile, starting from the
     * active unit's stats.cost, and sets Game.reachableTiles for every tile reached. Entries are
     * taken from the front of the Vector and removed after expansion, so the search runs first in,
     * first out. Tiles held by units of the unit's own phase count as passable (-1) even though
     * occupied; tiles held by any other phase get -99 and block.
     */
    public final void computeMoveRange() {
        Vector stack = new Vector();
        int c0, c1;
        for (c0 = 0; c0 < Game.tileRows; c0++) {
            for (c1 = 0; c1 < Game.tileCols; c1++) {
                // -1 marks an empty tile.
                if (Game.unitGrid[c0][c1] == -1) {
                    Game.tileGrid[c0][c1] = -1;
                } else if (Game.units[Game.unitGrid[c0][c1]].phase == Game.activeUnit.phase) {
                    Game.tileGrid[c0][c1] = -1;
                } else {
                    Game.tileGrid[c0][c1] = -99;
                }
                Game.reachableTiles[c0][c1] = false;
            }
        }
        // The unit's own tile holds its full move, the highest value on the grid, which tracePath
        // uses to find the way back.
        Game.tileGrid[Game.activeUnit.row][Game.activeUnit.col] = Game.activeUnit.stats.cost;
        stack.addElement(new byte[]{Game.activeUnit.row, Game.activeUnit.col, Game.activeUnit.stats.cost});
        while (stack.size() > 0) {
            byte[] entry = (byte[]) stack.elementAt(0);
            // Reachability is set when an entry is taken, so tiles with movement left are marked
            // here and tiles left with exactly 0 are marked in expandReach.
            Game.reachableTiles[entry[0]][entry[1]] = true;
            if (entry[0] > 0) {
                expandReach(entry[0] - 1, entry[1], entry[2], stack);
            }
            if (entry[0] < Game.tileRows - 1) {
                expandReach(entry[0] + 1, entry[1], entry[2], stack);
            }
            if (entry[1] > 0) {
                expandReach(entry[0], entry[1] - 1, entry[2], stack);
            }
            if (entry[1] < Game.tileCols - 1) {
                expandReach(entry[0], entry[1] + 1, entry[2], stack);
            }
            stack.removeElementAt(0);
        }
    }

    /**
     * Chooses the state after a unit's turn from Game.eventResult: 0 continues, with state 7 (turn
     * banner) when the argument is true and state 1 (cursor) otherwise; 1 goes to victory (state
     * 11) and 2 to defeat (state 12). Any other value leaves the state unchanged. Callers pass the
     * result of finishTurn.
     */
    private void openEndMenu(boolean hasEnemyNearby) {
        switch (Game.eventResult) {
            case 0:
                if (hasEnemyNearby) {
                    setState((byte) 7);
                } else {
                    setState((byte) 1);
                }
                break;
            case 1:
                setState((byte) 11);
                break;
            case 2:
                setState((byte) 12);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the battle for Game.stageIndex from "/unitdata<stage>.dat": a unit count, then per
     * unit its kind, row and column and kind-specific bytes. Kind 0 is a general (id and level),
     * reused from Game.generals when present; kinds 1 and 2 go to Game.addUnit with five and three
     * more bytes; kind 3 is a deployment slot and switches the deployment step on. Afterwards it
     * clears acted on every general, snapshots item counts and hurt flags for drawDefeat, and
     * starts on the player's turn. A read failure is logged, and the stream is closed either way.
     */
    public final void loadStage() {
        resetLevel();
        Game.enemyCount = 0;
        Game.eventResult = 0;
        DataInputStream dis = Game.openStream("/unitdata" + Game.stageIndex + ".dat");
        try {
            // allyCount is the total number of units in the file, and every loop over Game.units
            // in this class stops at it.
            Game.allyCount = dis.readByte();
            for (byte i = 0; i < Game.allyCount; i++) {
                byte kind = dis.readByte();
                byte row = dis.readByte();
                byte col = dis.readByte();
                // Each unit's grid entry is its index in Game.units, the same value later stored
                // in its mark.
                Game.unitGrid[row][col] = i;
                switch (kind) {
                    case 0: {
                        byte unitId;
                        // The unit loaded with id 0 becomes Game.activeUnitIndex, which AI modes 0
                        // and 3 walk toward.
                        if ((unitId = dis.readByte()) == 0) {
                            Game.activeUnitIndex = i;
                        }
                        byte level = dis.readByte();
                        byte checked = 0;
                        boolean found = false;
                        for (byte j = 0; j < Game.generalCount; j++) {
                            if (Game.generals[j] != null) {
                                if (unitId == Game.generals[j].id) {
                                    Game.units[i] = Game.generals[j];
                                    Game.units[i].setPosition(row, col);
                                    Game.units[i].mark = i;
                                    Game.units[i].active = false;
                                    Game.units[i].acted = false;
                                    Game.units[i].facing = 2;
                                    // Levels up to the file's level with exp zeroed after each
                                    // step, so a raised general starts at 0 exp while one already
                                    // at that level keeps its exp.
                                    while (level > Game.units[i].level) {
                                        Game.units[i].levelUp();
                                        Game.units[i].exp = 0;
                                    }
                                    // Soldiers are refilled to the maximum for the new battle.
                                    Game.units[i].soldiers = Game.units[i].maxSoldiers;
                                    found = true;
                                    break;
                                }
                                // Stops once generalCount non-null generals have been checked
                                // without a match.
                                if (++checked >= Game.generalCount) {
                                    break;
                                }
                            }
                        }
                        // Not on the roster: Game.addGeneral creates the general at the given
                        // level and returns its index in Game.generals.
                        if (!found) {
                            Game.units[i] = Game.generals[Game.addGeneral(unitId, level)];
                            Game.units[i].setPosition(row, col);
                            Game.units[i].mark = i;
                            Game.units[i].active = false;
                        }
                        break;
                    }
                    case 1:
                        Game.addUnit(row, col, kind, dis.readByte(), dis.readByte(), dis.readByte(),
                                dis.readByte(), dis.readByte());
                        break;
                    case 2:
                        // Kind 2 passes -1 for the last two values that kind 1 reads from the
                        // file.
                        Game.addUnit(row, col, kind, dis.readByte(), dis.readByte(), dis.readByte(), -1, -1);
                        break;
                    case 3:
                        super.deployPhase = true;
                        Game.addUnitAt(row, col);
                        break;
                    default:
                        break;
                }
            }
            for (int j = 0; j < Game.generalCount; j++) {
                if (Game.generals[j] != null) {
                    Game.generals[j].acted = false;
                }
            }
            // The snapshot drawDefeat restores when the battle is lost.
            saveItemCounts();
            saveHurtFlags();
            Game.initStageTarget();
            playerTurn = true;
        } catch (Exception e) {
            Game.logMessage("unitdata" + Game.stageIndex + ".dat load failed");
        } finally {
            Game.closeStream(dis);
        }
    }

    /**
     * Reads the next dialogue line from script into charBuffer and returns true when the line
     * starts with a new speaker. lineType records how the previous line ended: 1 after a carriage
     * return and 2 after '@' mean a two-digit speaker code comes first, while 0 means the previous
     * read stopped with the buffer full and its look-ahead character, kept in lastChar, starts
     * this line. Reading stops at a carriage return, '#' or '@', or when charBuffer is full; the
     * terminator sits at index lineLength and is not displayed.
     */
    private boolean readDialogue() {
        boolean result = false;
        try {
            if (lineType != 1 && lineType != 2) {
                charBuffer[0] = lastChar;
            } else {
                // Speaker code from two digits: characters '1' and '2' give (49 - 48) * 10 + (50 -
                // 48) = 12.
                speakerId = (byte) ((script.readChar() - 48) * 10
                        + (script.readChar() - 48));
                result = true;
                charBuffer[0] = script.readChar();
            }
            boolean found = false;
            lineLength = 1;
            while (lineLength < charBuffer.length) {
                charBuffer[lineLength] = script.readChar();
                switch (charBuffer[lineLength]) {
                    case '\r':
                    case '#':
                    case '@':
                        found = true;
                        break;
                    default:
                        break;
                }
                if (found) {
                    break;
                }
                lineLength++;
            }
            // With a full buffer one more character is read ahead, and it decides lineType.
            lastChar = found ? charBuffer[lineLength] : script.readChar();
            switch (lastChar) {
                case '\r':
                    // The character after a carriage return is skipped.
                    script.readChar();
                    lineType = 1;
                    break;
                case '#':
                    // '#' marks the last line; paint then goes to victory and drops the script.
                    lineType = 3;
                    break;
                case '@':
                    // '@' makes paint show the objectives after this line; the two characters
                    // after it are skipped.
                    lineType = 2;
                    script.readChar();
                    script.readChar();
                    break;
                default:
                    lineType = 0;
                    break;
            }
            // The typewriter restarts with one character shown and its timer cleared.
            shownChars = 1;
            charTimer = 0;
            return result;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Moves the cursor's screen position 12 pixels per call toward its tile (Game.selectedX/Y
     * times 24 minus the scroll) on each axis. While the cursor is inside the edge margins, or the
     * map cannot scroll further that way, the cursor moves; otherwise the map scrolls by 12 and
     * the cursor stays. Returns true when each axis was already on target or landed on it in this
     * call.
     */
    private static boolean scrollCamera() {
        boolean done = true;
        int targetX = (Game.selectedX * 24) - Game.scrollX;
        int targetY = (Game.selectedY * 24) - Game.scrollY;
        if (targetX != Game.selectedScreenX) {
            if (targetX > Game.selectedScreenX) {
                if (Game.selectedScreenX < Game.scrollRightEdge || Game.scrollX >= Game.maxScrollX) {
                    Game.selectedScreenX += 12;
                } else {
                    Game.scrollX += 12;
                    if (Game.scrollX > Game.maxScrollX) {
                        // A scroll past the limit is split: with maxScrollX 100 and scrollX 96 the
                        // scroll gives 108, diff is 12 - 108 + 100 = 4, so the map moves only 4,
                        // the cursor moves 8 and targetX drops by 4 to match.
                        int diff = (12 - Game.scrollX) + Game.maxScrollX;
                        targetX -= diff;
                        Game.selectedScreenX += 12 - diff;
                        Game.scrollX = Game.maxScrollX;
                    } else {
                        // A full 12-pixel scroll moves the tile's screen position 12 pixels left.
                        targetX -= 12;
                    }
                }
            } else if (Game.selectedScreenX > Game.scrollLeftEdge || Game.scrollX <= 0) {
                Game.selectedScreenX -= 12;
            } else {
                Game.scrollX -= 12;
                if (Game.scrollX < 0) {
                    // Example: scrollX 6 minus 12 is -6, so the map scrolls only 6, the cursor
                    // moves 6 and targetX rises by 6.
                    int diff = -Game.scrollX;
                    targetX += 12 + Game.scrollX;
                    Game.selectedScreenX -= diff;
                    Game.scrollX = 0;
                } else {
                    targetX += 12;
                }
            }
            // done is cleared when this step did not land on the target.
            if (Game.selectedScreenX != targetX) {
                done = false;
            }
        }
        if (targetY != Game.selectedScreenY) {
            if (targetY > Game.selectedScreenY) {
                if (Game.selectedScreenY < Game.scrollDownEdge || Game.scrollY >= Game.maxScrollY) {
                    Game.selectedScreenY += 12;
                } else {
                    Game.scrollY += 12;
                    if (Game.scrollY > Game.maxScrollY) {
                        int diff = (12 - Game.scrollY) + Game.maxScrollY;
                        targetY -= diff;
                        Game.selectedScreenY += 12 - diff;
                        Game.scrollY = Game.maxScrollY;
                    } else {
                        targetY -= 12;
                    }
                }
            } else if (Game.selectedScreenY > Game.scrollUpEdge || Game.scrollY <= 0) {
                Game.selectedScreenY -= 12;
            } else {
                Game.scrollY -= 12;
                if (Game.scrollY < 0) {
                    int diff = -Game.scrollY;
                    targetY += 12 + Game.scrollY;
                    Game.selectedScreenY -= diff;
                    Game.scrollY = 0;
                } else {
                    targetY += 12;
                }
            }
            if (Game.selectedScreenY != targetY) {
                done = false;
            }
        }
        return done;
    }

    /**
     * Steps Game.selectedX and selectedY one tile toward Game.lastMoveX/Y each time the camera has
     * settled, scrolling between steps; both axes can step in the same call. Returns true only on
     * a call where the camera was settled and the cursor already stood on the target, and then no
     * scroll runs. From (3,3) to (5,3) it steps to 4, scrolls until settled, steps to 5, scrolls,
     * and then returns true.
     */
    private boolean advanceCursor() {
        boolean settled = false;
        if (Game.cameraSettled) {
            settled = true;
            if (Game.selectedX != Game.lastMoveX) {
                settled = false;
                if (Game.selectedX < Game.lastMoveX) {
                    Game.selectedX++;
                } else {
                    Game.selectedX--;
                }
            }
            if (Game.selectedY != Game.lastMoveY) {
                settled = false;
                if (Game.selectedY < Game.lastMoveY) {
                    Game.selectedY++;
                } else {
                    Game.selectedY--;
                }
            }
        }
        if (!settled) {
            Game.cameraSettled = scrollCamera();
        }
        return settled;
    }

    /**
     * Moves the cursor one tile per call from the held keys, only while the camera has settled,
     * and keeps it on the map. Keys 11 and 13 lower and raise the row, 10 and 12 the column; a
     * vertical and a horizontal key together move diagonally. Returns true when the tile changed.
     */
    private boolean moveCursorByKeys() {
        boolean consumed = false;
        if (Game.cameraSettled) {
            if (isKeyDown((byte) 11)) {
                if (Game.selectedY > 0) {
                    Game.selectedY--;
                    consumed = true;
                }
            } else if (isKeyDown((byte) 13) && Game.selectedY < Game.tileRows - 1) {
                Game.selectedY++;
                consumed = true;
            }
            if (isKeyDown((byte) 10)) {
                if (Game.selectedX > 0) {
                    Game.selectedX--;
                    consumed = true;
                }
            } else if (isKeyDown((byte) 12) && Game.selectedX < Game.tileCols - 1) {
                Game.selectedX++;
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Main per-frame draw and update, chosen by screen: 0 loading, 1 splash, 2 main menu, 3
     * battle, 4 town, 5 sound prompt. Exceptions in a frame are swallowed. keysPressed is always
     * cleared afterwards, so a press acts in one frame only.
     */
    public final void paint(Graphics g) {
        try {
            // Set on every frame because the battle and story screens switch to the large font.
            g.setFont(normalFont);
            g.setClip(0, 0, 240, 320);
            switch (getScreen()) {
                case 3:
                    switch (subPhase) {
                        // Dialogue: dialogueStep 0 reads a line and finds the speaker, 1 walks the
                        // cursor to that speaker, 2 types the text out and waits for a key.
                        case 0:
                            drawMap(g, (byte) 0);
                            drawUnits(g, true);
                            switch (dialogueStep) {
                                case 0:
                                    // A new speaker: select and focus the matching unit if it is
                                    // on the map.
                                    if (readDialogue()) {
                                        targetFound = false;
                                        for (byte i = 0; i < Game.allyCount; i++) {
                                            if (Game.units[i] != null && Game.units[i].id == speakerId) {
                                                Game.units[i].select();
                                                GameScreen.focusOn(Game.units[i].row, Game.units[i].col);
                                                targetFound = true;
                                                break;
                                            }
                                        }
                                        // Found: the cursor walks there first in step 1 and the
                                        // unit's name is shown.
                                        if (targetFound) {
                                            dialogueStep = 1;
                                            currentName = Game.activeUnit.stats.name;
                                        } else {
                                            // Not on the map: the name comes from a General built
                                            // from speakerId, and no unit stays selected.
                                            dialogueStep = 2;
                                            currentName = new General(speakerId).name;
                                            Game.clearActiveUnit();
                                        }
                                        drawUnitPanel(g, null);
                                        break;
                                    }
                                    // A continuation line of the same speaker: redraw the bar and
                                    // name, then type it out.
                                    g.setClip(0, 0, 240, 320);
                                    g.drawImage(statusBar, 0, Game.viewHeight, 20);
                                    if (speakerId < portraits.length) {
                                        // Anchor 36 is bottom-left, so the portrait's bottom edge
                                        // sits on the top of the status bar.
                                        g.drawImage(portraits[speakerId], 0, Game.viewHeight, 36);
                                    }
                                    g.setColor(0);
                                    g.drawString(currentName, 3, 285, 20);
                                    dialogueStep = 2;
                                    break;
                                case 1:
                                    if (advanceCursor()) {
                                        dialogueStep = 2;
                                    }
                                    drawUnitPanel(g, null);
                                    break;
                                case 2: {
                                    g.setClip(0, 0, 240, 320);
                                    g.drawImage(statusBar, 0, Game.viewHeight, 20);
                                    if (speakerId < portraits.length) {
                                        g.drawImage(portraits[speakerId], 0, Game.viewHeight, 36);
                                    }
                                    int textY = Game.viewHeight + 6;
                                    g.setColor(0);
                                    // Twelve characters per row: character 14 goes to column 2 of
                                    // row 1, at 57 + 2 * charWidth and textY + lineSpacing.
                                    for (int i = 0; i < shownChars; i++) {
                                        g.drawChar(charBuffer[i], 57 + i % 12 * charWidth,
                                                textY + i / 12 * lineSpacing, 20);
                                    }
                                    // One more character every two frames.
                                    if (shownChars < lineLength && ++charTimer >= 2) {
                                        shownChars++;
                                        charTimer = 0;
                                    }
                                    boolean lineDone;
                                    // The first key completes the line at once; a second key moves
                                    // on.
                                    if (isAnyKeyDown(okKeys) || isAnyKeyDown(backKeys)) {
                                        if (shownChars >= lineLength) {
                                            lineDone = true;
                                        } else {
                                            shownChars = lineLength;
                                            lineDone = false;
                                        }
                                    } else {
                                        lineDone = false;
                                    }
                                    if (lineDone) {
                                        switch (lineType) {
                                            case 2:
                                                setState((byte) 13);
                                                // Ten frames before the objectives screen accepts a
                                                // key.
                                                Game.moveCount = 10;
                                                break;
                                            case 3:
                                                setState((byte) 11);
                                                script = null;
                                                break;
                                            default:
                                                dialogueStep = 0;
                                                break;
                                        }
                                    }
                                    g.drawString(currentName, 3, 285, 20);
                                    break;
                                }
                                default:
                                    break;
                            }
                            // The cursor marks the speaker only when the speaker was found on the
                            // map.
                            if (targetFound) {
                                cursorAnim.paintFrame(0, g, Game.selectedScreenX, Game.selectedScreenY, false);
                            }
                            break;
                        case 1:
                            // Cursor state: the player moves the cursor and picks a unit; on the
                            // enemy turn the cursor walks to Game.lastMoveX/Y and then the
                            // movement state begins.
                            if (playerTurn) {
                                if (keysPressed != 0) {
                                    if (isAnyKeyDown(backKeys)) {
                                        setState((byte) 2);
                                        break;
                                    }
                                    // OK acts only once the camera has settled, so nothing is
                                    // chosen while the cursor is still gliding.
                                    if (isAnyKeyDown(okKeys) && Game.cameraSettled) {
                                        if (Game.activeUnit != null) {
                                            // A unit not in phase 0, or one that has acted, opens
                                            // its status card; a ready phase 0 unit opens the
                                            // action menu, and an empty tile opens the options.
                                            if (Game.activeUnit.phase != 0) {
                                                setState((byte) 4);
                                                break;
                                            }
                                            if (Game.activeUnit.acted) {
                                                setState((byte) 4);
                                                break;
                                            }
                                            // Built with swapMode false, so the menu offers
                                            // movement and status.
                                            setState((byte) 3);
                                            swapMode = false;
                                            buildActionMenu();
                                            break;
                                        }
                                        setState((byte) 2);
                                        break;
                                    }
                                }
                                // The cursor moves after the key checks, and the selection follows
                                // the tile it reaches.
                                if (moveCursorByKeys()) {
                                    if (Game.unitGrid[Game.selectedY][Game.selectedX] != -1) {
                                        Game.units[Game.unitGrid[Game.selectedY][Game.selectedX]].select();
                                    } else {
                                        Game.clearActiveUnit();
                                    }
                                }
                                Game.cameraSettled = scrollCamera();
                            } else if (advanceCursor()) {
                                // menuReady is cleared so subPhase 6 calls
                                // loader.prepareMove(false) for this unit.
                                menuReady = false;
                                setState((byte) 6);
                                break;
                            }
                            drawMap(g, (byte) 0);
                            drawUnits(g, true);
                            cursorAnim.paintFrame(0, g, Game.selectedScreenX, Game.selectedScreenY, false);
                            drawUnitPanel(g, Game.activeUnit);
                            break;
                        // Options: optionChoice -1 shows the list; confirming any entry but 2
                        // stores it in optionChoice, while entry 2 toggles sound in place, so
                        // optionChoice never becomes 2.
                        case 2:
                            drawMap(g, (byte) 0);
                            drawUnits(g, true);
                            drawUnitPanel(g, null);
                            switch (optionChoice) {
                                case -1: {
                                    if (isKeyPressed((byte) 11)) {
                                        if (--optionIndex < 0) {
                                            optionIndex = (byte) (Game.optionLabels.length - 1);
                                        }
                                    } else if (isKeyPressed((byte) 13)) {
                                        if (++optionIndex >= Game.optionLabels.length) {
                                            optionIndex = 0;
                                        }
                                    } else if (isAnyKeyDown(okKeys)) {
                                        if (optionIndex != 2) {
                                            optionChoice = optionIndex;
                                            // Game.waitCount becomes the highlight of the quit
                                            // submenu.
                                            Game.waitCount = 0;
                                            menuOptions = Game.getMenuOptions((byte) 6);
                                            break;
                                        }
                                        Game.soundEnabled = !Game.soundEnabled;
                                    } else if (isAnyKeyDown(backKeys)) {
                                        setState((byte) 1);
                                    }
                                    int y = 100;
                                    drawPanel(g, -1, 100, 120, 100, 16377235);
                                    y += 10;
                                    for (byte i = 0; i < Game.optionLabels.length; i++) {
                                        if (i == optionIndex) {
                                            g.setColor(0);
                                        } else {
                                            g.setColor(11184810);
                                        }
                                        if (i == 2) {
                                            // The sound entry appends label 5 or 6 for the current
                                            // setting.
                                            g.drawString(Game.getMenuLabel(Game.optionLabels[i])
                                                    + Game.getMenuLabel(Game.soundEnabled ? 5 : 6), 120, y, 17);
                                        } else {
                                            g.drawString(Game.getMenuLabel(Game.optionLabels[i]), 120, y, 17);
                                        }
                                        y += 20;
                                    }
                                    break;
                                }
                                // Choice 0 goes straight to state 7, the turn banner.
                                case 0:
                                    setState((byte) 7);
                                    break;
                                // Choice 1 shows the victory and defeat conditions until a key.
                                case 1:
                                    drawPanel(g, -1, 20, 220, 100, 16377235);
                                    g.setColor(0);
                                    g.drawString("Success:", 90, 30, 17);
                                    g.drawString(Game.getVictoryMessage(true), 120, 50, 17);
                                    g.drawString("Failed:", 90, 70, 17);
                                    g.drawString(Game.getVictoryMessage(false), 120, 90, 17);
                                    if (isAnyKeyDown(backKeys) || isAnyKeyDown(okKeys)) {
                                        setState((byte) 1);
                                    }
                                    break;
                                // Choice 3 is the quit submenu with Game.waitCount as the
                                // highlight: 0 calls quitBattle before leaving for the main menu,
                                // 1 leaves without it, 2 resumes.
                                case 3:
                                    drawMenu(g, -1, 40, 120, menuOptions, Game.waitCount, 20, 16377235, 16777215);
                                    g.drawImage(statusBar, 0, Game.viewHeight, 20);
                                    g.setColor(0);
                                    switch (Game.waitCount) {
                                        case 0:
                                            g.drawString("Read record to resume", 120, Game.viewHeight + 8, 17);
                                            break;
                                        case 1:
                                            g.drawString("Can't resume after exit.", 120, Game.viewHeight + 8, 17);
                                            break;
                                        case 2:
                                            g.drawString("Resume", 120, Game.viewHeight + 8, 17);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (isAnyKeyDown(okKeys)) {
                                        switch (Game.waitCount) {
                                            case 0:
                                                quitBattle();
                                                switchScreen((byte) 2, (byte) 0);
                                                break;
                                            case 1:
                                                switchScreen((byte) 2, (byte) 0);
                                                break;
                                            case 2:
                                                setState((byte) 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (isAnyKeyDown(backKeys)) {
                                        setState((byte) 1);
                                    }
                                    if (isKeyPressed((byte) 11)) {
                                        if (--Game.waitCount < 0) {
                                            Game.waitCount = menuOptions.length - 1;
                                        }
                                        break;
                                    }
                                    // Wraps like the other menus; the up key's break skips this
                                    // check.
                                    if (isKeyPressed((byte) 13) && ++Game.waitCount >= menuOptions.length) {
                                        Game.waitCount = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            drawCharacterMenu(g);
                            break;
                        case 4:
                            // The card is drawn once; any key returns to the cursor state.
                            if (isAnyKeyDown(okKeys) || isAnyKeyDown(backKeys)) {
                                setState((byte) 1);
                            }
                            if (!screenDrawn) {
                                drawMap(g, (byte) 0);
                                drawUnits(g, true);
                                drawUnitPanel(g, null);
                                drawUnitStatus(g);
                                screenDrawn = true;
                            }
                            break;
                        case 5:
                            drawItemMenu(g);
                            break;
                        // Movement state. The player steers a cursor that stays on reachable
                        // tiles; OK on an empty tile moves there, OK on the unit's own tile stays,
                        // and both open the action menu in swapMode. The enemy branch follows
                        // aiState once the loader reports loadDone.
                        case 6:
                            if (playerTurn) {
                                if (!menuReady) {
                                    // prepareMove runs once per visit; menuReady blocks repeats
                                    // until cleared.
                                    loader.prepareMove(true);
                                    menuReady = true;
                                }
                                if (loadDone) {
                                    if (Game.cameraSettled) {
                                        if (isAnyKeyDown(okKeys)) {
                                            // OK on a tile held by another unit does nothing.
                                            if (Game.unitGrid[Game.selectedY][Game.selectedX] == -1) {
                                                Game.activeUnit.moveTo(Game.selectedY, Game.selectedX);
                                                swapMode = true;
                                                buildActionMenu();
                                                setState((byte) 3);
                                                break;
                                            }
                                            if (Game.unitGrid[Game.selectedY][Game.selectedX] == Game.activeUnit.mark) {
                                                // Staying put goes through saveSelection rather than
                                                // moveTo and still enters swapMode.
                                                Game.activeUnit.saveSelection();
                                                swapMode = true;
                                                buildActionMenu();
                                                setState((byte) 3);
                                                break;
                                            }
                                        } else {
                                            if (isAnyKeyDown(backKeys)) {
                                                // Back selects whatever unit is under the cursor,
                                                // leaving the active one selected if the cursor is
                                                // on it, and clears the selection on an empty tile.
                                                if (Game.unitGrid[Game.selectedY][Game.selectedX] != -1) {
                                                    if (Game.units[Game.unitGrid[Game.selectedY][Game.selectedX]] != Game.activeUnit) {
                                                        Game.units[Game.unitGrid[Game.selectedY][Game.selectedX]].select();
                                                    }
                                                } else {
                                                    Game.clearActiveUnit();
                                                }
                                                setState((byte) 1);
                                                break;
                                            }
                                            // Each direction key turns the unit even when the next
                                            // tile is out of reach, so facing can change without
                                            // moving.
                                            if (isKeyDown((byte) 11)) {
                                                Game.activeUnit.facing = 0;
                                                if (Game.selectedY > 0 && Game.reachableTiles[Game.selectedY - 1][Game.selectedX]) {
                                                    Game.selectedY--;
                                                }
                                            } else if (isKeyDown((byte) 13)) {
                                                Game.activeUnit.facing = 1;
                                                if (Game.selectedY < Game.tileRows - 1 && Game.reachableTiles[Game.selectedY + 1][Game.selectedX]) {
                                                    Game.selectedY++;
                                                }
                                            } else if (isKeyDown((byte) 10)) {
                                                Game.activeUnit.facing = 2;
                                                if (Game.selectedX > 0 && Game.reachableTiles[Game.selectedY][Game.selectedX - 1]) {
                                                    Game.selectedX--;
                                                }
                                            } else if (isKeyDown((byte) 12)) {
                                                Game.activeUnit.facing = 3;
                                                if (Game.selectedX < Game.tileCols - 1 && Game.reachableTiles[Game.selectedY][Game.selectedX + 1]) {
                                                    Game.selectedX++;
                                                }
                                            }
                                        }
                                    }
                                    Game.cameraSettled = scrollCamera();
                                    // Overlay 1 shows the movement area; the active unit is hidden
                                    // from drawUnits and drawn at the cursor instead.
                                    drawMap(g, (byte) 1);
                                    drawUnits(g, false);
                                    drawUnitSprite(g, Game.selectedScreenX, Game.selectedScreenY, -1);
                                    drawUnitPanel(g, Game.activeUnit);
                                }
                                break;
                            }
                            if (!menuReady) {
                                loader.prepareMove(false);
                                menuReady = true;
                            }
                            if (loadDone) {
                                // aiState holds the plan from planMove.
                                switch (aiState) {
                                    case 1:
                                        openEndMenu(Game.activeUnit.finishTurn());
                                        break;
                                    case 6:
                                        // The AI walks its traced path one tile per settled step.
                                        // pathIndex counts down to 0, the destination. The unit is
                                        // placed only on arrival, then attacks if a target was
                                        // chosen.
                                        if (Game.cameraSettled && Game.pathIndex > 0) {
                                            Game.pathIndex--;
                                            GameScreen.focusOn(Game.pathBuffer[Game.pathIndex][0], Game.pathBuffer[Game.pathIndex][1]);
                                            // In subPhase 6 getFacing reads the path step just
                                            // taken, not its argument.
                                            Game.activeUnit.facing = getFacing(0);
                                        }
                                        // Arrival needs both the last path tile focused and the
                                        // cursor settled on it.
                                        if (advanceCursor() && Game.pathIndex == 0) {
                                            Game.activeUnit.moveTo(Game.selectedY, Game.selectedX);
                                            if (Game.selectedIndex == -1) {
                                                openEndMenu(Game.activeUnit.finishTurn());
                                                break;
                                            }
                                            // Refreshes blockedTiles around the new tile before
                                            // the attack state.
                                            markThreatTiles(false);
                                            setState((byte) 8);
                                            break;
                                        }
                                        drawMap(g, (byte) 1);
                                        drawUnits(g, false);
                                        drawUnitSprite(g, Game.selectedScreenX, Game.selectedScreenY, -1);
                                        drawUnitPanel(g, Game.activeUnit);
                                        break;
                                    case 8:
                                        markThreatTiles(false);
                                        // aiState is 8 here, so this enters the attack state
                                        // without moving.
                                        setState(aiState);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Turn banner: drawn once, shown for Game.moveCount frames, then back to
                        // the cursor state.
                        case 7:
                            if (!screenDrawn) {
                                drawMap(g, (byte) 0);
                                drawUnits(g, true);
                                drawUnitPanel(g, null);
                                drawPanel(g, -1, 50, 140, 60, 16377235);
                                g.setColor(0);
                                Game.drawOutlinedText("Turn" + (Game.turnNumber + 1) + " ", 120, 60, g, 16777215, 0, 17);
                                // Label 19 on the player's turn and 20 on the enemy's, each in its
                                // own colour.
                                Game.drawOutlinedText(Game.getMenuLabel(playerTurn ? 19 : 20), 120, 80, g,
                                        playerTurn ? 255 : 16711680, 0, 17);
                                screenDrawn = true;
                            }
                            if (--Game.moveCount <= 0) {
                                setState((byte) 1);
                            }
                            break;
                        case 8:
                            // Attack state. The player first moves a cursor over the marked range
                            // and confirms a target; once attacking is set, stepBattle runs each
                            // frame. On the enemy turn stepBattle runs at once on
                            // Game.selectedIndex.
                            if (playerTurn) {
                                if (!attacking) {
                                    if (isAnyKeyDown(okKeys)) {
                                        // A target must be on a tile marked by markThreatTiles and
                                        // hold a unit; a healer needs a hurt phase 0 unit, other
                                        // types a phase 1 unit.
                                        if (Game.cameraSettled && Game.blockedTiles[Game.selectedY][Game.selectedX]
                                                && Game.unitGrid[Game.selectedY][Game.selectedX] >= 0) {
                                            switch (Game.activeUnit.stats.typeId) {
                                                case 6:
                                                    if (Game.units[Game.unitGrid[Game.selectedY][Game.selectedX]].phase == 0
                                                            && Game.units[Game.unitGrid[Game.selectedY][Game.selectedX]].soldiers
                                                            < Game.units[Game.unitGrid[Game.selectedY][Game.selectedX]].maxSoldiers) {
                                                        attacking = true;
                                                    }
                                                    break;
                                                default:
                                                    if (Game.units[Game.unitGrid[Game.selectedY][Game.selectedX]].phase == 1) {
                                                        attacking = true;
                                                    }
                                                    break;
                                            }
                                        }
                                    } else {
                                        if (isAnyKeyDown(backKeys)) {
                                            // Back focuses the unit again and returns to the
                                            // action menu; pendingMove makes the menu wait until
                                            // the cursor is back on the unit.
                                            GameScreen.focusOn(Game.activeUnit.row, Game.activeUnit.col);
                                            setState((byte) 3);
                                            pendingMove = true;
                                            break;
                                        }
                                        moveCursorByKeys();
                                    }
                                    Unit hovered = null;
                                    if (Game.unitGrid[Game.selectedY][Game.selectedX] != -1) {
                                        hovered = Game.units[Game.unitGrid[Game.selectedY][Game.selectedX]];
                                    }
                                    Game.cameraSettled = scrollCamera();
                                    drawMap(g, (byte) 2);
                                    drawUnits(g, true);
                                    cursorAnim.paintFrame(0, g, Game.selectedScreenX, Game.selectedScreenY, false);
                                    drawUnitPanel(g, hovered);
                                    break;
                                }
                                drawMap(g, (byte) 2);
                                drawUnits(g, false);
                                cursorAnim.paintFrame(0, g, Game.selectedScreenX, Game.selectedScreenY, false);
                                // The defender is the unit under the cursor, which stays fixed
                                // once attacking is set.
                                if (stepBattle(g, Game.unitGrid[Game.selectedY][Game.selectedX])) {
                                    openEndMenu(Game.activeUnit.finishTurn());
                                    // After the turn ends, the unit under the cursor is selected
                                    // again.
                                    Game.selectAtCursor();
                                }
                                break;
                            }
                            drawMap(g, (byte) 2);
                            drawUnits(g, false);
                            cursorAnim.paintFrame(0, g, Game.selectedScreenX, Game.selectedScreenY, false);
                            if (stepBattle(g, Game.selectedIndex)) {
                                openEndMenu(Game.activeUnit.finishTurn());
                            }
                            break;
                        // Pause: key 15 restores lastSubPhase and forces a full redraw; otherwise
                        // the map is shown with a blinking "Pausing".
                        case 9:
                            if (isKeyPressed((byte) 15)) {
                                screenDrawn = false;
                                subPhase = lastSubPhase;
                            } else {
                                drawMap(g, (byte) 0);
                                g.drawImage(statusBar, 0, Game.viewHeight, 20);
                                drawPanel(g, 80, 50, 80, 40, 16377235);
                                g.setColor(0);
                                if (Game.tick / 2 % 2 == 0) {
                                    g.drawString("Pausing", 120, 60, 17);
                                }
                                g.drawString("Press * to continue.", 120, Game.viewHeight + 10, 17);
                            }
                            break;
                        case 10:
                            updateStage(g);
                            break;
                        case 11:
                            drawVictory(g);
                            break;
                        case 12:
                            drawDefeat(g);
                            break;
                        // Objectives: drawn once, keys ignored for Game.moveCount frames, then
                        // playerTurn is cleared and the turn banner follows.
                        case 13: {
                            if (!screenDrawn) {
                                drawMap(g, (byte) 0);
                                drawUnits(g, true);
                                drawUnitPanel(g, null);
                                drawPanel(g, -1, 20, 220, 100, 16377235);
                                g.setColor(0);
                                g.drawString("Success:", 90, 30, 17);
                                g.drawString(Game.getVictoryMessage(true), 120, 50, 17);
                                g.drawString("Failed:", 90, 70, 17);
                                g.drawString(Game.getVictoryMessage(false), 120, 90, 17);
                                screenDrawn = true;
                            }
                            if (Game.moveCount > 0) {
                                Game.moveCount--;
                            } else if (isAnyKeyDown(backKeys) || isAnyKeyDown(okKeys)) {
                                playerTurn = false;
                                setState((byte) 7);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 4:
                    // Town screens by pendingMode: 0 town menu, 1 story, 2 records, 3 equipment, 4
                    // shop, 5 clinic, 6 barracks.
                    switch (pendingMode) {
                        case 0:
                            if (!screenDrawn) {
                                drawBackdrop(g);
                                g.drawImage(logo, 120, 30, 17);
                                // The panel grows over several frames; the chapter line is drawn
                                // on the frame it finishes.
                                screenDrawn = drawGrowingPanel(g, 120, 4, 6);
                                if (screenDrawn) {
                                    g.setClip(0, 0, 240, 320);
                                    Game.drawOutlinedText("Chapter" + (Game.stageIndex + 1) + "   :", 120, 138, g,
                                            16773632, 8072704, 17);
                                }
                            }
                            if (screenDrawn) {
                                g.setColor(16377235);
                                g.fillRect(60, 160, 120, 80);
                                for (byte i = 0; i < 6; i++) {
                                    townIcons.paintFrame(i, g, 70 + i * 20, 190, false);
                                }
                                // selectFrame -1 means idle; OK starts an 8-frame selection
                                // animation that shows frames 0 to 2, holds frame 2, and only then
                                // acts on the choice.
                                if (selectFrame < 0) {
                                    if (isKeyPressed((byte) 10)) {
                                        if (--townChoice < 0) {
                                            townChoice = 5;
                                        }
                                    } else if (isKeyPressed((byte) 12)) {
                                        if (++townChoice >= 6) {
                                            townChoice = 0;
                                        }
                                    } else if (isAnyKeyDown(okKeys) && selectFrame == -1) {
                                        selectFrame++;
                                    }
                                    cursorArrow.paint(g, 70 + townChoice * 20, 165, false);
                                } else {
                                    townSelectAnim.paintFrame(selectFrame < 3 ? selectFrame : 2, g, 70 + townChoice * 20, 170, false);
                                    if (++selectFrame >= 8) {
                                        selectFrame = -1;
                                        // Choice 5 calls switchScreen(4, 1) instead of setState,
                                        // the same call drawVictory makes after the last stage.
                                        switch (townChoice) {
                                            case 0:
                                                setState((byte) 4);
                                                break;
                                            case 1:
                                                setState((byte) 6);
                                                break;
                                            case 2:
                                                setState((byte) 5);
                                                break;
                                            case 3:
                                                setState((byte) 3);
                                                break;
                                            case 4:
                                                setState((byte) 2);
                                                break;
                                            case 5:
                                                switchScreen((byte) 4, (byte) 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            drawStory(g);
                            break;
                        // Records: Game.subIndex picks slot 0 or 1; an empty slot is saved at once
                        // and a used one asks whether to overwrite.
                        case 2:
                            if (!screenDrawn) {
                                Graphics buffer = screenBuffer.getGraphics();
                                drawBackdrop(buffer);
                                buffer.drawImage(logo, 120, 30, 17);
                                drawPanel(buffer, -1, 100, 100, 60, 16375618);
                                screenDrawn = true;
                            }
                            g.drawImage(screenBuffer, 0, 0, 20);
                            switch (Game.moveCount) {
                                case 0:
                                    g.setColor(16777215);
                                    g.fillRect(80, 110 + Game.subIndex * 20, 80, 20);
                                    g.setColor(0);
                                    g.drawString("Record 1", 120, 110, 17);
                                    g.drawString("Record 2", 120, 130, 17);
                                    if (isAnyKeyDown(okKeys)) {
                                        // recordFlags marks slots that already hold a save.
                                        if (recordFlags[Game.subIndex]) {
                                            Game.moveCount = 1;
                                            Game.waitCount = 0;
                                        } else {
                                            saveRecord(Game.subIndex);
                                            Game.moveCount = 2;
                                        }
                                    } else if (isAnyKeyDown(backKeys)) {
                                        setState((byte) 0);
                                    } else if (isKeyPressed((byte) 11)) {
                                        Game.subIndex = 0;
                                    } else if (isKeyPressed((byte) 13)) {
                                        Game.subIndex = 1;
                                    }
                                    break;
                                case 1:
                                    g.setColor(0);
                                    g.drawString("overload?", 120, 110, 17);
                                    g.drawString("old record", 120, 130, 17);
                                    Game.drawOutlinedText("Yes", 90, 180, g, 16777215, 0, 17);
                                    Game.drawOutlinedText("No", 150, 180, g, 16777215, 0, 17);
                                    // Game.waitCount 0 puts the arrow at x 150 beside "No" and 1
                                    // at x 90 beside "Yes"; OK on 0 returns without saving.
                                    cursorArrow.paint(g, 120 + (Game.waitCount == 0 ? 30 : -30), 170, false);
                                    if (isAnyKeyDown(okKeys)) {
                                        if (Game.waitCount == 0) {
                                            Game.moveCount = 0;
                                        } else {
                                            saveRecord(Game.subIndex);
                                            Game.moveCount = 2;
                                        }
                                    } else if (isAnyKeyDown(backKeys)) {
                                        Game.moveCount = 0;
                                    } else if (isKeyPressed((byte) 12)) {
                                        Game.waitCount = 0;
                                    } else if (isKeyPressed((byte) 10)) {
                                        Game.waitCount = 1;
                                    }
                                    break;
                                case 2:
                                    g.setColor(0);
                                    g.drawString("Recorded", 120, 120, 17);
                                    if (isAnyKeyDown(okKeys) || isAnyKeyDown(backKeys)) {
                                        setState((byte) 0);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Equipment. Game.moveCount 0 picks a general, 1 shows its submenu, 2
                        // picks an item, 3 confirms equipping. Steps 0 and 1 use one panel layout
                        // and steps 2 and 3 another, so screenDrawn is cleared when crossing
                        // between them.
                        case 3:
                            if (!screenDrawn) {
                                Graphics buffer = screenBuffer.getGraphics();
                                drawBackdrop(buffer);
                                buffer.drawImage(logo, 120, 30, 17);
                                switch (Game.moveCount) {
                                    case 0:
                                    case 1:
                                        drawPanel(buffer, 0, 110, 75, 120, 16375618);
                                        drawPanel(buffer, 75, 110, 165, 120, 16375618);
                                        drawPanel(buffer, 0, 240, 240, 36, 16375618);
                                        break;
                                    case 2:
                                    case 3:
                                        drawPanel(buffer, 0, 218, 240, 32, 16375618);
                                        drawPanel(buffer, 30, 112, 180, 106, 16375618);
                                        drawPanel(buffer, 0, 250, 240, 70, 16375618);
                                        break;
                                    default:
                                        break;
                                }
                                screenDrawn = true;
                            }
                            switch (Game.moveCount) {
                                case 0:
                                    if (isAnyKeyDown(okKeys)) {
                                        menuOptions = Game.getMenuOptions((byte) 0);
                                        Game.moveCount = 1;
                                        Game.subIndex = 0;
                                    } else if (isAnyKeyDown(backKeys)) {
                                        setState((byte) 0);
                                    } else {
                                        if (moveCursor()) {
                                            Game.buildUnitChoices(Game.unitListRows, false, (byte) 0);
                                        }
                                        // activeUnit follows the highlighted general, so the
                                        // panels and submenu act on it.
                                        Game.activeUnit = Game.generals[Game.generalChoices[Game.itemChoiceIndex]];
                                    }
                                    drawTownPanel(g, (byte) 0);
                                    break;
                                case 1:
                                    drawTownPanel(g, (byte) 0);
                                    drawMenu(g, -1, 98, 120, menuOptions, Game.subIndex, 20, 16580522, 12581974);
                                    if (isAnyKeyDown(okKeys)) {
                                        switch (Game.subIndex) {
                                            case 0:
                                                Game.moveCount = 2;
                                                // The general list position is saved here and
                                                // restored when leaving the item list.
                                                savedPageOffset = Game.pageOffset;
                                                savedChoiceIndex = Game.itemChoiceIndex;
                                                Game.pageOffset = 0;
                                                Game.itemChoiceIndex = 0;
                                                Game.buildItemChoices(Game.itemListRows, (byte) 0);
                                                screenDrawn = false;
                                                break;
                                            case 1:
                                                setState((byte) 0);
                                                break;
                                            case 2:
                                                Game.moveCount = 0;
                                                // Unequipping returns the arm to the inventory
                                                // count. This expects an arm to be equipped
                                                // (armIndex not -1).
                                                Game.items[Game.activeUnit.armIndex].addToStock(1);
                                                Game.activeUnit.armIndex = -1;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (isAnyKeyDown(backKeys)) {
                                        Game.moveCount = 0;
                                        break;
                                    }
                                    if (isKeyPressed((byte) 11)) {
                                        if (--Game.subIndex < 0) {
                                            Game.subIndex = menuOptions.length - 1;
                                        }
                                        break;
                                    }
                                    if (isKeyPressed((byte) 13) && ++Game.subIndex >= menuOptions.length) {
                                        Game.subIndex = 0;
                                    }
                                    break;
                                case 2:
                                    drawTownPanel(g, (byte) 1);
                                    if (isAnyKeyDown(okKeys)) {
                                        menuOptions = Game.getMenuOptions((byte) 1);
                                        Game.moveCount = 3;
                                        Game.subIndex = 0;
                                        break;
                                    }
                                    if (isAnyKeyDown(backKeys)) {
                                        Game.moveCount = 0;
                                        Game.pageOffset = savedPageOffset;
                                        Game.itemChoiceIndex = savedChoiceIndex;
                                        Game.buildUnitChoices(Game.unitListRows, false, (byte) 0);
                                        screenDrawn = false;
                                        break;
                                    }
                                    if (moveCursor()) {
                                        Game.buildItemChoices(Game.itemListRows, (byte) 0);
                                    }
                                    break;
                                case 3:
                                    drawTownPanel(g, (byte) 1);
                                    drawMenu(g, -1, 98, 100, menuOptions, Game.subIndex, 20, 16580522, 12581974);
                                    if (isAnyKeyDown(okKeys)) {
                                        switch (menuOptions[Game.subIndex]) {
                                            // Equipping returns the old arm to stock first, then
                                            // takes one of the new item out; option 26 cancels.
                                            case 25:
                                                if (Game.activeUnit.armIndex != -1) {
                                                    Game.items[Game.activeUnit.armIndex].addToStock(1);
                                                }
                                                Game.activeUnit.armIndex = Game.inventoryChoices[Game.itemChoiceIndex];
                                                Game.items[Game.inventoryChoices[Game.itemChoiceIndex]].count--;
                                                Game.moveCount = 0;
                                                Game.pageOffset = savedPageOffset;
                                                Game.itemChoiceIndex = savedChoiceIndex;
                                                Game.buildUnitChoices(Game.unitListRows, false, (byte) 0);
                                                screenDrawn = false;
                                                break;
                                            case 26:
                                                Game.moveCount = 0;
                                                Game.pageOffset = savedPageOffset;
                                                Game.itemChoiceIndex = savedChoiceIndex;
                                                Game.buildUnitChoices(Game.unitListRows, false, (byte) 0);
                                                screenDrawn = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (isAnyKeyDown(backKeys)) {
                                        Game.moveCount = 2;
                                        break;
                                    }
                                    if (isKeyPressed((byte) 11)) {
                                        if (--Game.subIndex < 0) {
                                            Game.subIndex = menuOptions.length - 1;
                                        }
                                        break;
                                    }
                                    if (isKeyPressed((byte) 13) && ++Game.subIndex >= menuOptions.length) {
                                        Game.subIndex = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Shop. Game.moveCount 0 is the buy list, 1 the buy submenu, 2 a message,
                        // 3 the sell list, 4 the sell submenu; key 12 switches from buying to
                        // selling and key 10 back.
                        case 4:
                            if (!screenDrawn) {
                                Graphics buffer = screenBuffer.getGraphics();
                                buffer.drawImage(townBackground, 0, 0, 20);
                                buffer.drawImage(shopSign, 2, 42, 20);
                                drawPanel(buffer, 45, 80, 90, 36, 8830260);
                                buffer.drawImage(portraits[11], 140, 80, 20);
                                drawPanel(buffer, 30, 120, 200, 134, 8830260);
                                drawPanel(buffer, 0, 288, 240, 32, 8830260);
                                screenDrawn = true;
                            }
                            switch (Game.moveCount) {
                                case 0:
                                    drawTownPanel(g, (byte) 2);
                                    if (isAnyKeyDown(okKeys)) {
                                        Game.moveCount = 1;
                                        Game.subIndex = 0;
                                        menuOptions = Game.getMenuOptions((byte) 3);
                                        break;
                                    }
                                    if (isAnyKeyDown(backKeys)) {
                                        setState((byte) 0);
                                        break;
                                    }
                                    if (isKeyPressed((byte) 12)) {
                                        Game.moveCount = 3;
                                        Game.pageOffset = 0;
                                        Game.itemChoiceIndex = 0;
                                        Game.buildItemChoices(Game.itemListRows, (byte) 0);
                                        break;
                                    }
                                    if (moveCursor()) {
                                        // The buy list is built with mode 2 and the inventory for
                                        // selling with mode 0.
                                        Game.buildItemChoices(Game.itemListRows, (byte) 2);
                                    }
                                    break;
                                case 1:
                                    drawTownPanel(g, (byte) 2);
                                    drawMenu(g, -1, 100, 180, menuOptions, Game.subIndex, 20, 16377235, 16777215);
                                    if (isAnyKeyDown(okKeys)) {
                                        switch (Game.subIndex) {
                                            case 0: {
                                                GameItem item = Game.items[Game.inventoryChoices[Game.itemChoiceIndex]];
                                                // Buying costs double the price. addToStock
                                                // reports false when the stack is full, and then no
                                                // money is taken.
                                                if (Game.gold >= item.price << 1) {
                                                    if (item.addToStock(1)) {
                                                        Game.gold -= item.price << 1;
                                                        Game.moveCount = 0;
                                                        break;
                                                    }
                                                    Game.moveCount = 2;
                                                    // waitCount -1 and -2 select the message shown in
                                                    // step 2.
                                                    Game.waitCount = -1;
                                                    break;
                                                }
                                                Game.moveCount = 2;
                                                Game.waitCount = -2;
                                                break;
                                            }
                                            case 1:
                                                setState((byte) 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (isAnyKeyDown(backKeys)) {
                                        Game.moveCount = 0;
                                        break;
                                    }
                                    if (isKeyPressed((byte) 11)) {
                                        if (--Game.subIndex < 0) {
                                            Game.subIndex = menuOptions.length - 1;
                                        }
                                        break;
                                    }
                                    if (isKeyPressed((byte) 13) && ++Game.subIndex >= menuOptions.length) {
                                        Game.subIndex = 0;
                                    }
                                    break;
                                case 2:
                                    drawTownPanel(g, (byte) 2);
                                    drawPanel(g, 60, 100, 200, 40, 16377235);
                                    g.setColor(0);
                                    if (Game.waitCount == -1) {
                                        g.drawString("Item is full", 120, 110, 17);
                                    } else if (Game.waitCount == -2) {
                                        g.drawString("Money is not enough!", 120, 110, 17);
                                    }
                                    // Any key closes the message, and clearKeys stops it acting
                                    // again.
                                    if (keysPressed != 0) {
                                        Game.moveCount = 0;
                                        clearKeys();
                                    }
                                    break;
                                case 3:
                                    drawTownPanel(g, (byte) 3);
                                    if (isAnyKeyDown(okKeys)) {
                                        Game.moveCount = 4;
                                        Game.subIndex = 0;
                                        menuOptions = Game.getMenuOptions((byte) 4);
                                        break;
                                    }
                                    if (isAnyKeyDown(backKeys)) {
                                        setState((byte) 0);
                                        break;
                                    }
                                    if (isKeyPressed((byte) 10)) {
                                        Game.moveCount = 0;
                                        Game.pageOffset = 0;
                                        Game.itemChoiceIndex = 0;
                                        Game.buildItemChoices(Game.itemListRows, (byte) 2);
                                        break;
                                    }
                                    if (moveCursor()) {
                                        Game.buildItemChoices(Game.itemListRows, (byte) 0);
                                    }
                                    break;
                                case 4:
                                    drawTownPanel(g, (byte) 3);
                                    drawMenu(g, -1, 100, 100, menuOptions, Game.subIndex, 20, 16377235, 16777215);
                                    g.setColor(0);
                                    if (isAnyKeyDown(okKeys)) {
                                        switch (menuOptions[Game.subIndex]) {
                                            case 23:
                                                setState((byte) 0);
                                                break;
                                            case 28: {
                                                GameItem item = Game.items[Game.inventoryChoices[Game.itemChoiceIndex]];
                                                // Selling the last one rebuilds the list and pulls
                                                // the highlight back inside it; an emptied list
                                                // resets it to 0.
                                                if (--item.count == 0) {
                                                    Game.buildItemChoices(Game.itemListRows, (byte) 0);
                                                    if (Game.itemChoiceIndex > Game.itemMaxIndex) {
                                                        Game.itemChoiceIndex = Game.itemMaxIndex;
                                                    }
                                                    if (Game.itemPageState == 0) {
                                                        Game.itemChoiceIndex = 0;
                                                    }
                                                }
                                                // The sell price is the item's price, half the buy
                                                // price: an item priced 30 buys for 60 and sells for
                                                // 30.
                                                Game.gold += item.price;
                                                Game.moveCount = 3;
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (isAnyKeyDown(backKeys)) {
                                        Game.moveCount = 3;
                                        break;
                                    }
                                    if (isKeyPressed((byte) 11)) {
                                        if (--Game.subIndex < 0) {
                                            Game.subIndex = menuOptions.length - 1;
                                        }
                                        break;
                                    }
                                    if (isKeyPressed((byte) 13) && ++Game.subIndex >= menuOptions.length) {
                                        Game.subIndex = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Clinic. Step 0 lists generals built with mode 2 and tracks the highlight
                        // in activeUnit (null when the list is empty); step 1 pays Game.cureFee to
                        // cure; step 2 reports too little money.
                        case 5:
                            if (!screenDrawn) {
                                Graphics buffer = screenBuffer.getGraphics();
                                buffer.drawImage(townBackground, 0, 0, 20);
                                buffer.drawImage(portraits[11], 0, 227, 20);
                                buffer.drawImage(clinicSign, 88, 34, 20);
                                drawPanel(buffer, 0, 105, 75, 118, 16375618);
                                drawPanel(buffer, 75, 105, 165, 118, 16375618);
                                drawPanel(buffer, 32, 227, 208, 32, 16777215);
                                screenDrawn = true;
                            }
                            drawTownPanel(g, (byte) 5);
                            switch (Game.moveCount) {
                                case 0:
                                    if (isAnyKeyDown(okKeys)) {
                                        menuOptions = Game.getMenuOptions((byte) 2);
                                        Game.moveCount = 1;
                                        Game.subIndex = 0;
                                        break;
                                    }
                                    if (isAnyKeyDown(backKeys)) {
                                        setState((byte) 0);
                                        break;
                                    }
                                    if (moveCursor()) {
                                        Game.buildUnitChoices(Game.unitListRows, false, (byte) 2);
                                    }
                                    if (Game.itemPageState != 0) {
                                        Game.activeUnit = Game.generals[Game.generalChoices[Game.itemChoiceIndex]];
                                        break;
                                    }
                                    Game.activeUnit = null;
                                    break;
                                case 1:
                                    drawMenu(g, -1, 100, 140, menuOptions, Game.subIndex, 20, 16377235, 16777215);
                                    if (isAnyKeyDown(okKeys)) {
                                        switch (menuOptions[Game.subIndex]) {
                                            case 23:
                                                setState((byte) 0);
                                                break;
                                            case 30:
                                                if (Game.gold >= Game.cureFee()) {
                                                    Game.gold -= Game.cureFee();
                                                    Game.activeUnit.cure();
                                                    // The list is rebuilt after curing, then the
                                                    // highlight is kept in range.
                                                    Game.buildUnitChoices(Game.unitListRows, false, (byte) 2);
                                                    Game.moveCount = 0;
                                                    if (Game.itemChoiceIndex > Game.itemMaxIndex) {
                                                        Game.itemChoiceIndex = Game.itemMaxIndex;
                                                    }
                                                    if (Game.itemPageState == 0) {
                                                        Game.itemChoiceIndex = 0;
                                                    }
                                                    break;
                                                }
                                                Game.moveCount = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (isAnyKeyDown(backKeys)) {
                                        Game.moveCount = 0;
                                        break;
                                    }
                                    if (isKeyPressed((byte) 11)) {
                                        if (--Game.subIndex < 0) {
                                            Game.subIndex = menuOptions.length - 1;
                                        }
                                        break;
                                    }
                                    if (isKeyPressed((byte) 13) && ++Game.subIndex >= menuOptions.length) {
                                        Game.subIndex = 0;
                                    }
                                    break;
                                case 2:
                                    drawPanel(g, 60, 100, 200, 40, 16377235);
                                    g.setColor(0);
                                    g.drawString("Money isn't enough!", 120, 110, 17);
                                    if (keysPressed != 0) {
                                        Game.moveCount = 0;
                                        clearKeys();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Barracks. Game.waitCount is the selected recruit, kept below
                        // recruitIds.length; step 1 hires for Game.hireFee and step 2 reports too
                        // little money.
                        case 6:
                            if (!screenDrawn) {
                                Graphics buffer = screenBuffer.getGraphics();
                                buffer.drawImage(townBackground, 0, 0, 20);
                                buffer.drawImage(barracksSign, 2, 42, 20);
                                drawPanel(buffer, 28, 102, 80, 134, 16375618);
                                drawPanel(buffer, 108, 102, 115, 134, 16375618);
                                screenDrawn = true;
                            }
                            switch (Game.moveCount) {
                                case 0:
                                    drawTownPanel(g, (byte) 4);
                                    if (isAnyKeyDown(okKeys)) {
                                        Game.moveCount = 1;
                                        Game.subIndex = 0;
                                        menuOptions = Game.getMenuOptions((byte) 5);
                                        break;
                                    }
                                    if (isAnyKeyDown(backKeys)) {
                                        setState((byte) 0);
                                        break;
                                    }
                                    if (isKeyPressed((byte) 11)) {
                                        if (Game.waitCount > 0) {
                                            Game.waitCount--;
                                        }
                                        break;
                                    }
                                    // Down stops at the last recruit, and with no recruits it does
                                    // nothing.
                                    if (isKeyPressed((byte) 13) && (Game.recruitIds != null && Game.waitCount < Game.recruitIds.length - 1)) {
                                        Game.waitCount++;
                                    }
                                    break;
                                case 1:
                                    drawTownPanel(g, (byte) 4);
                                    drawMenu(g, -1, 140, 140, menuOptions, Game.subIndex, 20, 16377235, 16777215);
                                    if (isAnyKeyDown(okKeys)) {
                                        switch (menuOptions[Game.subIndex]) {
                                            case 23:
                                                setState((byte) 0);
                                                break;
                                            case 29:
                                                if (Game.gold >= Game.hireFee()) {
                                                    // The fee is taken before hireGeneral; afterwards
                                                    // the index is moved back into range, or to 0 when
                                                    // hireGeneral returns false.
                                                    Game.gold -= Game.hireFee();
                                                    if (Game.hireGeneral(Game.recruitIds[Game.waitCount])) {
                                                        if (Game.waitCount >= Game.recruitIds.length) {
                                                            Game.waitCount--;
                                                        }
                                                    } else {
                                                        Game.waitCount = 0;
                                                    }
                                                    Game.moveCount = 0;
                                                    break;
                                                }
                                                Game.moveCount = 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (isAnyKeyDown(backKeys)) {
                                        Game.moveCount = 0;
                                        break;
                                    }
                                    if (isKeyPressed((byte) 11)) {
                                        if (--Game.subIndex < 0) {
                                            Game.subIndex = menuOptions.length - 1;
                                        }
                                        break;
                                    }
                                    if (isKeyPressed((byte) 13) && ++Game.subIndex >= menuOptions.length) {
                                        Game.subIndex = 0;
                                    }
                                    break;
                                case 2:
                                    drawTownPanel(g, (byte) 4);
                                    drawPanel(g, 60, 100, 200, 40, 16377235);
                                    g.setColor(0);
                                    g.drawString("Money is not enough!", 120, 110, 17);
                                    if (keysPressed != 0) {
                                        Game.moveCount = 0;
                                        Game.waitCount = 0;
                                        clearKeys();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 0:
                    // Loading screen until loadDone is set, then the phase and state held in
                    // levelId and levelSub are entered and the loader is released.
                    if (loadDone) {
                        setPhase(levelId);
                        setState(levelSub);
                        loader.release();
                    } else {
                        // The displayed progress climbs by 5 a frame, capped at Game.loadProgress.
                        if ((Game.shownProgress += 5) > Game.loadProgress) {
                            Game.shownProgress = Game.loadProgress;
                        }
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(14068480);
                        g.drawString(Game.getMenuLabel(0), 230, 300, 40);
                        g.drawImage(logo, 120, 30, 17);
                        g.drawString(Game.shownProgress + "%", 120, 150, 17);
                        // The bar image moves right with progress: at 100 percent it sits at x
                        // 150.
                        loadingItem.paintBottom(g, Game.shownProgress + 50, 200, false, 8);
                    }
                    break;
                case 1:
                    // Each splash image stays until a key or 20 frames; after two images they are
                    // dropped and the sound prompt, screen 5, follows.
                    if (keysPressed != 0 || ++Game.subIndex >= 20) {
                        Game.subIndex = 0;
                        if (++Game.moveCount >= 2) {
                            splashImages = null;
                            System.gc();
                            switchScreen((byte) 5, (byte) -1);
                            Game.moveCount = 0;
                            g.setFont(normalFont);
                            break;
                        }
                    }
                    if (splashImages[Game.moveCount] != null) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(splashImages[Game.moveCount], 120, 160, 3);
                    }
                    break;
                case 2:
                    paintMainMenu(g);
                    break;
                case 5:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(logo, 120, 30, 17);
                    g.setColor(14068480);
                    g.drawString(Game.getMenuLabel(1), 120, 150, 17);
                    g.drawString(Game.getMenuLabel(2), 2, 315, 36);
                    g.drawString(Game.getMenuLabel(3), 238, 315, 40);
                    // Keys 17 and 14 turn sound on, 18 turns it off; both go to the main menu.
                    if (isKeyPressed((byte) 17) || isKeyPressed((byte) 14)) {
                        Game.soundEnabled = true;
                        switchScreen((byte) 2, (byte) 0);
                    } else if (isKeyPressed((byte) 18)) {
                        Game.soundEnabled = false;
                        switchScreen((byte) 2, (byte) 0);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        } finally {
            keysPressed = 0;
        }
        // On canvases larger than 240x320 the strips right of and below the game area are filled
        // on every frame.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(8947848);
        g.fillRect(240, 0, getWidth() - 240, getHeight());
        g.fillRect(0, 320, 240, getHeight() - 320);
    }
}
