package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The worked numbers in the Formula comments. */
public class FormulaTest {
    @Test
    public void experience() {
        assertEquals(100, Formula.expForLevel(1));
        assertEquals(300, Formula.expForLevel(2));
        assertEquals(10 + 2 * 3, Formula.baseExp(10, 3, 1));
        assertEquals(0, Formula.baseExp(10, 3, 8));
        assertEquals(10, Formula.scaleExp(12, 1));
        assertEquals(18, Formula.scaleExp(12, -9)); // at most half again
        assertEquals(1, Formula.scaleExp(12, 12)); // at least 1
    }

    @Test
    public void combat() {
        assertEquals(60, Formula.critDamageOnPlayer(80));
        assertEquals(11, Formula.damage(100, 200, 0, -1, 1)); // at least a tenth of the attack, plus 1
        assertEquals(150 * 150 / 100, Formula.damage(200, 50, 20, -1, 1)); // level gap counts up to 10
        assertEquals(150 * 200 / 100, Formula.damage(200, 50, 0, 4, 0)); // kinds scale the hero side only
        assertEquals(150, Formula.damage(200, 50, 0, 4, 1));
        assertEquals(130, Formula.elementDamage(0, 100, 3, 1));
        assertEquals(160, Formula.elementDamage(0, 100, 3, 0));
        assertEquals(100, Formula.hitChance(95, 2));
        assertEquals(5, Formula.hitChance(20, -10));
        assertEquals(1, Formula.manaGain(10));
        assertEquals(5, Formula.manaGain(100));
    }

    @Test
    public void unitStats() {
        assertEquals(45, Formula.monsterMaxHp(1, 0, false, 1));
        assertEquals(135, Formula.monsterMaxHp(1, 10, false, 1));
        assertEquals(180, Formula.monsterMaxHp(1, 20, false, 2)); // boss x8, halved for always-hit targets
        assertEquals(1, Formula.monsterMaxHp(5, 20, true, 1));
        assertEquals(13, Formula.monsterAttack(1, 10, 1)); // 9 +50%
        assertEquals(4, Formula.monsterAttack(1, 0, 8));
        assertEquals(50, Formula.heroCritical(70));
    }
}
