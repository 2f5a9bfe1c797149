package unnamed;

/**
 * Combat, levelling and base stat formulas. Sides (stat 19): 0 the hero's side, 1 enemies, 2
 * targets that are always hit.
 */
public final class Formula {

    /**
     * Tuning percentages: bonuses[reflectIndex] is the percent of a hit on the hero dealt back to
     * its attacker (0 = none), bonuses[lowHpIndex] the damage bonus of a hero below 35% HP.
     */
    public static int[] bonuses = {0, 20};
    public static int reflectIndex = 0;
    public static int lowHpIndex = 1;

    // Damage percent by attack kind (stat 18 % 17 - 4): 0-1 attacks, 2 heavy, 3-5 skills, 6 item
    private static final int[] KIND_PERCENT = {100, 110, 130, 150, 200, 150, 120};

    // Exp needed to leave a level: 100 at level 1, 300 at level 2
    public static long expForLevel(int level) {
        return 50L * level * level + 50L * level;
    }

    /**
     * Exp of a kill before the level gap: the unit's exp base plus two per level; units of role 8
     * give none.
     */
    public static int baseExp(int exp, int level, int role) {
        return role == 8 ? 0 : exp + 2 * level;
    }

    /**
     * Each level the killer is above the target takes a tenth off, each level below adds one, up
     * to half again: 12 with a gap of 1 gives 10. At least 1 is left.
     */
    public static int scaleExp(int base, int levelDelta) {
        int factor = 10 - levelDelta;
        if (factor > 15) {
            factor = 15;
        }
        int exp = base * factor / 10;
        return exp < 1 ? 1 : exp;
    }

    // Half of the defence stat is taken off each hit
    public static int defenseOf(int defense) {
        return defense / 2;
    }

    /**
     * Attack minus defence, at least a tenth of the attack, then 5% more or less per level of
     * difference (within -50..+50%). Attack kinds scale the hero side's blows.
     */
    public static int damage(int attack, int defense, int levelDiff, int attackKind, int side) {
        int dmg = attack - defense;
        if (dmg < attack / 10 + 1) {
            dmg = attack / 10 + 1;
        }
        if (levelDiff > 10) {
            levelDiff = 10;
        } else if (levelDiff < -10) {
            levelDiff = -10;
        }
        dmg = dmg * (100 + 5 * levelDiff) / 100;
        if (side == 0 && attackKind >= 0 && attackKind < KIND_PERCENT.length) {
            dmg = dmg * KIND_PERCENT[attackKind] / 100;
        }
        return dmg < 1 ? 1 : dmg;
    }

    /**
     * Element bonus: each point of the attacker's element value adds 20% on the hero's side and
     * 10% for others. The slot picks the element (0-2); all three share the rule.
     */
    public static int elementDamage(int slot, int dmg, int value, int side) {
        int step = side == 0 ? 20 : 10;
        return dmg + dmg * value * step / 100;
    }

    // Hit percent: accuracy plus 5 per level above the target, within 5..100
    public static int hitChance(int accuracy, int levelDiff) {
        int chance = accuracy + 5 * levelDiff;
        return chance < 5 ? 5 : (chance > 100 ? 100 : chance);
    }

    // A critical on the hero deals 1.5 times instead of 2: 40 doubled to 80 becomes 60
    public static int critDamageOnPlayer(int dmg) {
        return dmg * 3 / 4;
    }

    // HP a hit gives back to its attacker over time: a tenth of the damage
    public static int bonusFromDamage(int dmg) {
        return dmg / 10;
    }

    // MP gained per landed hit: a twentieth of max MP, at least 1
    public static int manaGain(int maxMp) {
        return maxMp <= 0 ? 0 : (maxMp < 20 ? 1 : maxMp / 20);
    }

    public static int heroMaxHp(int level) {
        return 80 + 20 * level;
    }

    // Skill costs are percentages of this (see Balance.skillCostBase)
    public static int heroMaxMp() {
        return 100;
    }

    public static int heroDefense(int level) {
        return 2 + 2 * level;
    }

    public static int heroAttack(int level) {
        return 10 + 4 * level;
    }

    // Critical chance is capped at 50%
    public static int heroCritical(int crit) {
        return crit > 50 ? 50 : crit;
    }

    // Monster types 0-9 are normal (rank 0), 10-19 elite (1), 20 and up bosses (2)
    public static int monsterRank(int type) {
        return type < 10 ? 0 : (type < 20 ? 1 : 2);
    }

    public static int defenseForRank(int rank) {
        return 2 + 5 * rank;
    }

    /**
     * 30 + 15 per level, times 1, 3 or 8 by rank; halved for always-hit targets (side 2).
     * Mirrored units (spawned shots and clones) fall to any hit.
     */
    public static int monsterMaxHp(int level, int type, boolean subNpc, int side) {
        if (subNpc) {
            return 1;
        }
        int rank = monsterRank(type);
        int hp = (30 + 15 * level) * (rank == 0 ? 1 : (rank == 1 ? 3 : 8));
        return side == 2 ? hp / 2 : hp;
    }

    // 6 + 3 per level, +50% per rank; units of role 8 (no exp) hit at half strength
    public static int monsterAttack(int level, int type, int role) {
        int atk = (6 + 3 * level) * (100 + 50 * monsterRank(type)) / 100;
        return role == 8 ? atk / 2 : atk;
    }
}
