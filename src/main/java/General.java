/**
 * Holds one general's combat stats, filled from a fixed table keyed by a numeric id. The
 * constructor picks the row, and init stores attack, defense, intellect, speed and morale
 * multiplied by 100, so later growth can add fractions of a point, while cost and soldiers keep
 * their plain values. applyGrowth then raises those stats from a per-level table. Unit builds one
 * General per unit, applies growth for its level and divides the hundredths back down when it
 * computes its working stats.
 */
public final class General
{
    /**
     * Names repeat: ids 12 and 51 both give "Cavalry", and ids 0 and 44 both give "Cao C.", each
     * pair with different stats, so the name alone does not identify a general.
     */
    String name;
    /**
     * Type code that Unit uses to choose a growth table and that Game.getItemIdsByType uses to
     * list equippable items; the table here assigns values 0 to 10.
     */
    byte typeId;
    /**
     * Attack through morale are in hundredths of a point, so a table value of 7 is stored as 700.
     */
    short attack;
    short defense;
    short intellect;
    short speed;
    short morale;
    /**
     * Cost and soldiers are stored unscaled; soldiers is the full troop count before any halving
     * for a hurt unit.
     */
    byte cost;
    short soldiers;
    
    public General (final int id)
    {
        // Any id without a case, such as 82 or a negative id other than -1, matches nothing,
        // leaving name null and every stat zero.
        switch (id)
        {
            case -1:
                // Every value set here is overwritten by case 0's init straight after.
                this.init(null, 0, 0, 0, 0, 0, 0, 0, 0);
                // falls through: -1 also ends up with the default general
            case 0:
                this.init("Cao C.", 8, 7, 7, 6, 12, 8, 5, 25);
                break;
            // init arguments run name, typeId, attack, defense, intellect, speed, morale, cost,
            // soldiers; so id 78 gets typeId 1, attack 11 (stored 1100), cost 4 and 30 soldiers.
            case 78:
                this.init("Xu CH.", 1, 11, 5, 10, 5, 11, 4, 30);
                break;
            case 81:
                this.init("Chun YQ.", 1, 9, 8, 9, 4, 5, 4, 28);
                break;
            case 20:
                this.init("Cai H.", 0, 6, 6, 5, 6, 6, 4, 22);
                break;
            case 30:
                this.init("Cao A.", 3, 4, 5, 5, 5, 6, 4, 20);
                break;
            case 33:
                this.init("Gao S.", 3, 6, 7, 4, 6, 6, 4, 20);
                break;
            case 40:
                this.init("Diao C.", 6, 3, 2, 3, 4, 4, 3, 12);
                break;
            case 41:
                this.init("Chu XM.", 6, 4, 3, 3, 6, 5, 4, 10);
                break;
            case 23:
                this.init("Gao Y.Y.", 0, 7, 7, 8, 8, 14, 5, 20);
                break;
            case 46:
                this.init("Wen P.", 2, 8, 3, 8, 4, 8, 4, 17);
                break;
            case 55:
                this.init("Wan  LH.", 7, 18, 3, 3, 3, 3, 3, 5);
                break;
            case 67:
                this.init("Zhou Y.", 5, 8, 6, 9, 16, 8, 6, 20);
                break;
            case 1:
                this.init("Cao R.", 4, 8, 6, 7, 5, 6, 5, 22);
                break;
            case 2:
                this.init("Guan Y.", 9, 11, 6, 6, 5, 9, 7, 25);
                break;
            case 3:
                this.init("Liu B.", 8, 4, 4, 5, 7, 5, 5, 60);
                break;
            case 4:
                this.init("Xia HC.", 3, 10, 6, 7, 4, 5, 5, 24);
                break;
            case 5:
                this.init("Lv B.", 10, 15, 10, 10, 2, 12, 9, 50);
                break;
            case 6:
                this.init("Xia HY.", 4, 8, 5, 9, 7, 8, 5, 18);
                break;
            case 7:
                this.init("Zhu GL.", 5, 2, 3, 9, 15, 8, 3, 15);
                break;
            case 8:
                this.init("Dian W.", 1, 11, 8, 9, 4, 10, 4, 30);
                break;
            case 9:
                this.init("Zhan L.", 3, 8, 7, 8, 8, 9, 6, 22);
                break;
            case 10:
                this.init("Guo J.", 5, 4, 5, 5, 17, 8, 3, 15);
                break;
            case 11:
                // Id 11 has a name but every stat zero, with typeId 0.
                this.init("Shopman", 0, 0, 0, 0, 0, 0, 0, 0);
                break;
            case 12:
                this.init("Cavalry", 0, 5, 5, 5, 5, 5, 4, 12);
                break;
            case 13:
                this.init("Bow-Cav", 4, 4, 5, 4, 8, 5, 5, 15);
                break;
            case 14:
                this.init("Cao H.", 0, 7, 9, 8, 6, 8, 4, 27);
                break;
            case 15:
                this.init("Li D.", 0, 8, 8, 7, 7, 9, 4, 28);
                break;
            case 16:
                this.init("Cao X.", 0, 5, 6, 6, 6, 7, 4, 25);
                break;
            case 17:
                this.init("Bo C.", 0, 4, 4, 5, 5, 4, 3, 18);
                break;
            case 18:
                this.init("Zhan B.", 0, 3, 5, 6, 6, 6, 3, 20);
                break;
            case 19:
                this.init("Li C.", 0, 5, 5, 6, 4, 6, 3, 20);
                break;
            case 21:
                this.init("Wei X.", 0, 6, 7, 6, 6, 7, 4, 21);
                break;
            case 22:
                this.init("Hu CH", 0, 9, 8, 9, 5, 9, 6, 30);
                break;
            case 71:
                this.init("Zhang J.", 5, 1, 7, 6, 9, 8, 2, 13);
                break;
            case 75:
                this.init("Huan Z.", 5, 4, 5, 9, 7, 8, 4, 15);
                break;
            case 79:
                this.init("Zhang F.", 1, 12, 8, 9, 4, 10, 4, 35);
                break;
            case 80:
                this.init("Jin P.", 1, 18, 1, 3, 6, 12, 4, 40);
                break;
            case 24:
                this.init("Cao B.", 0, 6, 6, 5, 6, 7, 5, 28);
                break;
            case 59:
                this.init("Yuan T.", 4, 5, 5, 7, 4, 7, 5, 17);
                break;
            case 25:
                this.init("Zhan H.", 3, 7, 7, 5, 8, 8, 5, 22);
                break;
            case 26:
                this.init("Gao L.", 3, 7, 8, 5, 5, 7, 5, 23);
                break;
            case 27:
                this.init("Yan L.", 3, 8, 9, 9, 4, 8, 5, 25);
                break;
            case 28:
                this.init("Wen Ch.", 3, 10, 6, 8, 3, 9, 6, 26);
                break;
            case 29:
                this.init("Chen YZ.", 3, 5, 4, 6, 4, 5, 5, 20);
                break;
            case 31:
                this.init("Xu H.", 3, 9, 8, 6, 5, 8, 5, 23);
                break;
            case 32:
                // Id 32 has every combat stat at 1, stored as 100 each, with 5 soldiers.
                this.init("Commons", 0, 1, 1, 1, 1, 1, 1, 5);
                break;
            case 34:
                this.init("Zhao Y.", 3, 7, 10, 10, 6, 10, 6, 24);
                break;
            case 35:
                this.init("Chen HL.", 3, 5, 14, 3, 7, 5, 5, 22);
                break;
            case 36:
                this.init("Cai M.", 3, 6, 7, 6, 7, 7, 5, 25);
                break;
            case 37:
                this.init("Zhan X.", 3, 5, 6, 6, 5, 5, 5, 25);
                break;
            case 38:
                this.init("Ta D.", 3, 8, 7, 8, 6, 8, 8, 40);
                break;
            case 39:
                this.init("Bian", 6, 2, 3, 3, 6, 6, 3, 10);
                break;
            case 42:
                this.init("Lv WH.", 2, 5, 5, 7, 4, 7, 4, 13);
                break;
            case 43:
                this.init("Zhao Y.", 2, 5, 5, 7, 4, 7, 3, 14);
                break;
            case 44:
                this.init("Cao C.", 2, 5, 6, 9, 6, 8, 4, 15);
                break;
            case 45:
                this.init("Yuan X.", 2, 5, 5, 7, 4, 7, 4, 20);
                break;
            case 47:
                this.init("Le J.", 2, 6, 6, 8, 5, 9, 4, 14);
                break;
            case 48:
                this.init("Cai Z.", 2, 5, 5, 7, 4, 7, 3, 12);
                break;
            case 49:
                this.init("Zhang L.", 2, 5, 5, 7, 4, 7, 3, 13);
                break;
            case 50:
                this.init("Bowman", 2, 5, 5, 6, 5, 8, 3, 10);
                break;
            case 51:
                this.init("Cavalry", 3, 6, 6, 6, 6, 6, 5, 20);
                break;
            case 52:
                this.init("Yu J.", 7, 13, 5, 5, 5, 6, 3, 12);
                break;
            case 53:
                this.init("Hou C.", 7, 11, 6, 6, 6, 6, 3, 11);
                break;
            case 54:
                this.init("Liu C.", 7, 7, 7, 5, 5, 7, 4, 13);
                break;
            case 56:
                this.init("Yuan S.", 8, 5, 6, 5, 5, 6, 5, 25);
                break;
            case 57:
                this.init("Dong Z.", 8, 10, 10, 3, 6, 7, 5, 30);
                break;
            case 58:
                this.init("Xia HE.", 4, 5, 5, 8, 5, 8, 6, 21);
                break;
            case 60:
                this.init("Cao X", 4, 5, 5, 7, 4, 7, 5, 16);
                break;
            case 61:
                this.init("Li Y", 4, 7, 4, 7, 7, 4, 4, 25);
                break;
            case 62:
                this.init("Guo S.", 4, 5, 5, 7, 4, 7, 4, 18);
                break;
            case 63:
                this.init("Tian F.", 5, 3, 3, 9, 13, 8, 4, 10);
                break;
            case 64:
                this.init("Guo T.", 5, 3, 3, 7, 7, 8, 3, 10);
                break;
            case 65:
                this.init("Jia X.", 5, 3, 4, 5, 14, 7, 3, 10);
                break;
            case 66:
                this.init("Xun WR.", 5, 3, 3, 6, 14, 6, 3, 11);
                break;
            case 68:
                this.init("Chen G.", 5, 3, 2, 12, 12, 9, 4, 10);
                break;
            case 69:
                this.init("Luo XY.", 5, 1, 1, 2, 15, 8, 6, 10);
                break;
            case 70:
                this.init("Li R.", 5, 3, 5, 9, 12, 8, 3, 10);
                break;
            case 72:
                this.init("Ju S", 5, 2, 4, 9, 11, 6, 3, 11);
                break;
            case 73:
                this.init("Xun Y.", 5, 2, 2, 11, 11, 10, 3, 10);
                break;
            case 74:
                this.init("Chen Y.", 5, 5, 5, 9, 12, 7, 3, 15);
                break;
            case 76:
                this.init("Xu Sh.", 5, 3, 3, 9, 13, 6, 4, 12);
                break;
            case 77:
                this.init("Lu S.", 5, 5, 2, 11, 13, 5, 3, 10);
                break;
        }
    }
    
    /**
     * Multiplies the five combat stats by 100 before narrowing to short; the largest table value,
     * 18, becomes 1800, well within range. typeId and cost narrow to byte unchanged, since every
     * table value fits.
     */
    private void init (final String name, final int typeId, final int attack, final int defense, final int intellect, final int speed, final int morale, final int cost, final int soldiers)
    {
        this.name = name;
        this.typeId = (byte) typeId;
        this.attack = (short) (attack * 100);
        this.defense = (short) (defense * 100);
        this.intellect = (short) (intellect * 100);
        this.speed = (short) (speed * 100);
        this.morale = (short) (morale * 100);
        this.cost = (byte) cost;
        this.soldiers = (short) soldiers;
    }
    
    /**
     * Adds level times each per-level gain: stats[0] to stats[4] go to attack through morale in
     * hundredths, and soldiers gain the floored mean of stats[5] and stats[6], since + binds
     * tighter than >>. Type 0's table {70, 80, 50, 30, 45, 2, 7} at level 3 adds 210 to attack
     * (2.1 points) and (2 + 7) >> 1 = 4, times 3, so 12 soldiers. stats needs at least seven
     * entries, and level 0 changes nothing.
     */
    public final void applyGrowth (final int level, final short[] stats)
    {
        this.attack += stats[0] * level;
        this.defense += stats[1] * level;
        this.intellect += stats[2] * level;
        this.speed += stats[3] * level;
        this.morale += stats[4] * level;
        this.soldiers += (stats[5] + stats[6] >> 1) * level;
    }
}
