/*
 * Places one general on the battle grid and tracks its turn state. Working stats are whole points
 * that recalcStats derives from the General's hundredths, halved while the unit is hurt; levelUp
 * and cure change the General or the hurt flag and then recompute. Position is kept both as a grid
 * cell and as pixels at 24 per cell. Methods write shared Game state: the unitGrid cell,
 * readyCount, enemyCount, the active unit and the previous selection.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit
{
    short maxSoldiers;
    byte intellect;
    byte morale;
    byte defense;
    byte speed;
    byte attack;
    
    boolean acted;
    boolean selected;
    boolean hurt;
    boolean active;
    
    byte aiMode;
    byte col;
    byte row;
    
    General stats;
    
    byte facing;
    byte dropItem;
    short exp;
    /**
     * Value written into Game.unitGrid for this unit's cell; cells it leaves are set to -1.
     */
    byte mark;
    short soldiers;
    byte level;
    byte id;
    /**
     * finishTurn counts down readyCount only for phase 0, and retreat treats phases 0 and 1
     * differently.
     */
    byte phase;
    byte armIndex;
    
    int pixelX;
    int pixelY;
    
    public Unit (final int unitType, final int level)
    {
        this.stats = null;
        this.hurt = false;
        this.active = true;
        this.maxSoldiers = 0;
        this.col = 0;
        this.row = 0;
        this.phase = 0;
        this.facing = 2;
        // stats must exist before baseStats runs, since the growth table is chosen by
        // stats.typeId, and growth must come before recalcStats. Id 0 at level 2 has typeId 8:
        // attack 700 + 90 × 2 = 880, so 8 points, and soldiers 25 + ((4 + 8) >> 1) × 2 = 37.
        this.id = (byte) unitType;
        this.stats = new General(this.id);
        this.aiMode = 0;
        this.level = (byte) level;
        this.hurt = false;
        this.stats.applyGrowth(level, this.baseStats());
        this.recalcStats();
        this.soldiers = this.maxSoldiers;
        this.armIndex = -1;
        this.exp = 0;
        this.dropItem = -1;
        this.selected = false;
        this.acted = false;
        this.active = true;
    }
    
    /**
     * Builds an empty slot: id -1, phase 3, inactive and stats null, so methods reading stats need
     * a unit from the other constructor.
     */
    public Unit()
    {
        this.stats = null;
        this.hurt = false;
        this.active = true;
        this.maxSoldiers = 0;
        this.phase = 3;
        this.id = -1;
        this.active = false;
    }
    
    /**
     * Returns true only when a phase-0 unit acts, no event result is pending, and this brings
     * readyCount to zero.
     */
    public final boolean finishTurn()
    {
        this.acted = true;
        if (Game.eventResult == 0)
        {
            // This call may set Game.eventResult, which the next test re-reads, so a triggered
            // event skips the readyCount countdown.
            Game.checkEventCondition((byte) 0, this);
        }
        if (this.phase == 0 && Game.eventResult == 0)
        {
            --Game.readyCount;
            if (Game.readyCount == 0)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds to soldiers and caps at maxSoldiers: 30 of 37 healed by 10 ends at 37; a negative
     * amount lowers soldiers with no floor.
     */
    public final void heal(final int amount)
    {
        this.soldiers += amount;
        if (this.soldiers >= this.maxSoldiers)
        {
            this.soldiers = this.maxSoldiers;
        }
    }
    
    public final void cure()
    {
        this.hurt = false;
        this.recalcStats();
        this.soldiers = this.maxSoldiers;
    }
    
    /**
     * Searches the item ids that Game lists for this general's typeId; an empty list means nothing
     * can be equipped.
     */
    public final boolean canEquip(final int itemId)
    {
        final byte[] itemIds = Game.getItemIdsByType(this.stats.typeId);
        for (byte i = 0; i < itemIds.length; ++i)
        {
            if (itemId == itemIds[i])
            {
                return true;
            }
        }
        return false;
    }
    
    public final void moveTo(final byte row, final byte col)
    {
        // Saving first records the old cell and pixels before setPosition overwrites them.
        this.saveSelection();
        // Clears the old cell before writing the new one, so a move onto its own cell keeps it.
        Game.unitGrid[this.row][this.col] = -1;
        Game.unitGrid[row][col] = this.mark;
        this.setPosition(row, col);
    }
    
    public final void draw(final Graphics g, final Sprite[] sprites, final int frameIndex)
    {
        // Facing 3 has no sprite of its own: it reuses sprite 2 mirrored, drawn 24 pixels (one
        // cell) further right, while other facings index sprites directly.
        switch (this.facing)
        {
            case 3:
                sprites[2].paintIndexed(frameIndex, g, this.pixelX - Game.scrollX + 24, this.pixelY - Game.scrollY, true);
                break;
            default:
                sprites[this.facing].paintIndexed(frameIndex, g, this.pixelX - Game.scrollX, this.pixelY - Game.scrollY, false);
                break;
        }
    }
    
    /**
     * Stats are kept in hundredths; a hurt unit divides by 200, so 750 attack gives 7, or 3
     * when hurt.
     */
    public final void recalcStats()
    {
        this.attack = (byte) (this.stats.attack / (this.hurt ? 200 : 100));
        this.defense = (byte) (this.stats.defense / (this.hurt ? 200 : 100));
        this.intellect = (byte) (this.stats.intellect / (this.hurt ? 200 : 100));
        this.speed = (byte) (this.stats.speed / (this.hurt ? 200 : 100));
        this.morale = (byte) (this.stats.morale / (this.hurt ? 200 : 100));
        // A hurt unit has half the soldiers, shifted down: 25 becomes 12.
        this.maxSoldiers = (short) (this.hurt ? (this.stats.soldiers >> 1) : this.stats.soldiers);
    }
    
    /**
     * Per-type growth table: entries 0 to 4 are hundredths added per level to attack through
     * morale, and entries 5 and 6 bound the soldier gain. A typeId with no case, such as 11, gets
     * all zeros and so no growth.
     */
    public final short[] baseStats()
    {
        final short[] baseStats = new short[7];
        switch (this.stats.typeId)
        {
            case 0:
                baseStats[0] = 70;
                baseStats[1] = 80;
                baseStats[2] = 50;
                baseStats[3] = 30;
                baseStats[4] = 45;
                baseStats[5] = 2;
                baseStats[6] = 7;
                break;
            case 1:
                baseStats[0] = 130;
                baseStats[1] = 50;
                baseStats[2] = 60;
                baseStats[3] = 10;
                baseStats[4] = 75;
                baseStats[5] = 5;
                baseStats[6] = 10;
                break;
            case 2:
                baseStats[0] = 50;
                baseStats[1] = 35;
                baseStats[2] = 80;
                baseStats[3] = 40;
                baseStats[4] = 70;
                baseStats[5] = 2;
                baseStats[6] = 5;
                break;
            case 3:
                baseStats[0] = 75;
                baseStats[1] = 70;
                baseStats[2] = 60;
                baseStats[3] = 55;
                baseStats[4] = 45;
                baseStats[5] = 3;
                baseStats[6] = 6;
                break;
            case 4:
                baseStats[0] = 55;
                baseStats[1] = 50;
                baseStats[2] = 110;
                baseStats[3] = 45;
                baseStats[4] = 70;
                baseStats[5] = 2;
                baseStats[6] = 5;
                break;
            case 5:
                baseStats[0] = 30;
                baseStats[1] = 40;
                baseStats[2] = 90;
                baseStats[3] = 130;
                baseStats[4] = 90;
                baseStats[5] = 2;
                baseStats[6] = 5;
                break;
            case 8:
                baseStats[0] = 90;
                baseStats[1] = 110;
                baseStats[2] = 75;
                baseStats[3] = 75;
                baseStats[4] = 75;
                baseStats[5] = 4;
                baseStats[6] = 8;
                break;
            case 6:
                baseStats[0] = 40;
                baseStats[1] = 50;
                baseStats[2] = 70;
                baseStats[3] = 90;
                baseStats[4] = 65;
                baseStats[5] = 3;
                baseStats[6] = 8;
                break;
            case 9:
                baseStats[0] = 75;
                baseStats[1] = 70;
                baseStats[2] = 60;
                baseStats[3] = 70;
                baseStats[4] = 60;
                baseStats[5] = 4;
                baseStats[6] = 8;
                break;
            case 10:
                baseStats[0] = 110;
                baseStats[1] = 100;
                baseStats[2] = 75;
                baseStats[3] = 40;
                baseStats[4] = 80;
                baseStats[5] = 4;
                baseStats[6] = 9;
                break;
            case 7:
                baseStats[0] = 150;
                baseStats[1] = 30;
                baseStats[2] = 30;
                baseStats[3] = 40;
                baseStats[4] = 40;
                baseStats[5] = 2;
                baseStats[6] = 5;
                break;
        }
        return baseStats;
    }
    
    public final int getScreenX()
    {
        return this.pixelX - Game.scrollX;
    }
    
    public final int getScreenY ()
    {
        return this.pixelY - Game.scrollY;
    }
    
    /**
     * Grid cells are 24 pixels square with col on x, so row 3, col 5 gives pixel (120, 72).
     */
    public final void setPosition (final int row, final int col)
    {
        this.col = (byte) col;
        this.row = (byte) row;
        this.pixelX = col * 24;
        this.pixelY = row * 24;
    }
    
    /**
     * Each stat gains its type's growth plus randomInRange(-20, 20) hundredths, and soldiers gain
     * randomInRange(base[5], base[6]). The hurt flag is untouched, so a hurt unit's stats stay
     * halved after recalculation.
     */
    public final void levelUp()
    {
        final short[] base = this.baseStats();
        ++this.level;
        this.stats.attack += base[0] + Game.randomInRange(-20, 20);
        this.stats.defense += base[1] + Game.randomInRange(-20, 20);
        this.stats.intellect += base[2] + Game.randomInRange(-20, 20);
        this.stats.speed += base[3] + Game.randomInRange(-20, 20);
        this.stats.morale += base[4] + Game.randomInRange(-20, 20);
        this.stats.soldiers += Game.randomInRange(base[5], base[6]);
        this.recalcStats();
        // Levelling up refills soldiers to the new maximum.
        this.soldiers = this.maxSoldiers;
    }
    
    public final void retreat()
    {
        // Phase 0 units get hurt, and phase 1 units lower enemyCount; in every phase the
        // unit's grid cell is cleared.
        switch (this.phase)
        {
            case 0:
                this.hurt = true;
                this.recalcStats();
                Game.checkEventCondition((byte) 1, this);
                break;
            case 1:
                --Game.enemyCount;
                Game.checkEventCondition((byte) 1, this);
                break;
        }
        // Only the grid cell is cleared; row and col keep the old position.
        Game.unitGrid[this.row][this.col] = -1;
    }
    
    /**
     * Pixel coordinates are stored in prevPixelX and prevPixelY.
     */
    public final void saveSelection()
    {
        // The grid column goes to prevSelectedX and the row to prevSelectedY.
        Game.prevSelectedX = this.col;
        Game.prevSelectedY = this.row;
        Game.prevPixelX = this.pixelX;
        Game.prevPixelY = this.pixelY;
    }
    
    /**
     * Clears the previous active unit's selected flag first, so through this method only one unit
     * holds it at a time.
     */
    public final void select()
    {
        if (Game.activeUnit != null)
        {
            Game.activeUnit.selected = false;
        }
        Game.activeUnit = this;
        this.selected = true;
    }
}
