/**
 * Holds the stats of one game item, copied by the constructor from a fixed catalogue of 22 types
 * numbered 0 to 21, plus a stock count. Types 0 to 4 set a description but no subType or bonus.
 * Types 5 to 19 set subType and bonus but no description, and types 20 and 21 set both.
 */
public final class GameItem {

    /**
     * Holds the constructor's int argument narrowed to a byte, so only the low 8 bits survive: 300
     * is stored as 44.
     */
    byte type;
    String name;
    String description;

    /**
     * An int because catalogue prices reach 10000, far above the byte maximum of 127; the byte
     * stats top out at 100.
     */
    int price;
    /**
     * Number of units held. addToStock raises it by one per call and keeps it at or below 99.
     */
    byte count = 0;
    byte power;
    byte durability;
    /**
     * subType and bonus stay 0 for types 0 to 4 and for any number outside the catalogue.
     */
    byte subType;
    byte bonus;

    /**
     * A negative number or one above 21 matches no case, so name and description stay null and
     * every stat stays 0. The switch tests the int argument, not type, so 256 matches nothing even
     * though type becomes 0.
     */
    public GameItem(int itemType) {
        type = (byte) itemType;
        description = null;
        switch (itemType) {
            case 0:
                name = "Herbs";
                price = 100;
                power = 20;
                durability = 4;
                description = "Life restore 20 points.";
                // Each case ends with return, so no case falls through into the next.
                return;
            case 1:
                name = "Pill";
                price = 350;
                power = 40;
                durability = 4;
                description = "Life restore 40 points.";
                return;
            case 2:
                name = "Arcanum";
                price = 1000;
                power = 100;
                durability = 4;
                description = "Life restore 100 points.";
                return;
            case 3:
                name = "Reliving P.";
                price = 2500;
                power = 0;
                durability = 4;
                description = "Treat&Resume life";
                return;
            case 4:
                name = "Death Sym.";
                price = 5000;
                power = 20;
                durability = 2;
                description = "All life reducxe 20%";
                return;
            case 5:
                name = "I-sword";
                price = 50;
                power = 7;
                durability = 20;
                // From this case on, each case also sets subType and bonus. Items share subType
                // values; for example, 7 is used for I-sword, S-sword and types 18 to 21.
                subType = 7;
                bonus = 20;
                return;
            case 6:
                name = "S-sword";
                price = 2000;
                power = 14;
                durability = 45;
                subType = 7;
                bonus = 30;
                return;
            case 7:
                name = "I-bow";
                price = 50;
                power = 5;
                durability = 15;
                subType = 5;
                bonus = 20;
                return;
            case 8:
                name = "S-bow";
                price = 2000;
                power = 12;
                durability = 35;
                subType = 5;
                bonus = 30;
                return;
            case 9:
                name = "I-spear";
                price = 50;
                power = 8;
                durability = 20;
                subType = 3;
                bonus = 20;
                return;
            case 10:
                name = "S-Spear";
                price = 2000;
                power = 16;
                durability = 30;
                subType = 3;
                bonus = 30;
                return;
            case 11:
                name = "F-Gloves";
                price = 50;
                power = 8;
                durability = 30;
                subType = 8;
                bonus = 30;
                return;
            case 12:
                name = "L-Gloves";
                price = 2000;
                power = 16;
                durability = 50;
                subType = 8;
                bonus = 40;
                return;
            case 13:
                name = "Sling";
                price = 50;
                power = 15;
                durability = 5;
                subType = 1;
                bonus = 20;
                return;
            case 14:
                name = "Bricole";
                price = 2000;
                power = 30;
                durability = 15;
                subType = 1;
                bonus = 30;
                return;
            case 15:
                // 10000 fits the int price field but would not fit in a byte.
                name = "Halberd";
                price = 10000;
                power = 18;
                durability = 100;
                subType = 8;
                bonus = 50;
                return;
            case 16:
                name = "S-Sword";
                price = 10000;
                power = 17;
                durability = 50;
                subType = 8;
                bonus = 80;
                return;
            case 17:
                name = "M-Falchion";
                price = 5000;
                power = 18;
                durability = 20;
                subType = 1;
                bonus = 30;
                return;
            case 18:
                name = "T-Book";
                price = 100;
                power = 10;
                durability = 20;
                subType = 7;
                bonus = 20;
                return;
            case 19:
                name = "MD Book";
                price = 2000;
                power = 25;
                durability = 30;
                subType = 7;
                bonus = 30;
                return;
            case 20:
                name = "F-Book";
                price = 50;
                power = 10;
                durability = 60;
                subType = 7;
                bonus = 20;
                description = "restoring little strength";
                return;
            case 21:
                name = "H-writing";
                price = 2000;
                power = 20;
                durability = 60;
                subType = 7;
                bonus = 30;
                description = "restoring more strength";
                return;
        }
    }

    /**
     * Trace: a count of 0 becomes 1 and returns true. A count of 99 becomes 100, is clamped back
     * to 99 and returns false. Starting from at most 99, the count ends at most 99.
     */
    public final boolean addToStock(int amount) {

        boolean ok = true;
        // The amount argument is ignored: one is added, up to 99. Reaching the cap returns
        // false, and the count stays at 99.
        if ((++count) > 99) {

            count = 99;
            ok = false;
        }
        return ok;
    }
}
