package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Step choice of unit scripts (type 6 steps only mark themselves done), loaded through AiScript.load. */
public class AiScriptTest {
    @BeforeClass
    public static void load() {
        GameDriver.newGame();
    }

    // step: {type, priority or 1-based prerequisite, unit condition {stat, op, value} or none, hero condition or none}
    private static AiScript script(int mode, int[][][] steps) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeUTF("t");
        out.writeByte(5);
        out.writeByte(mode);
        out.writeByte(0);
        out.writeByte(steps.length);
        for (int i = 0; i < steps.length; i++) {
            out.writeShort(steps[i][0][0]);
            out.writeShort(steps[i][0][1]);
            out.writeShort(0);
            out.writeShort(0);
            for (int k = 1; k <= 2; k++) {
                out.writeByte(steps[i][k].length / 3);
                for (int j = 0; j < steps[i][k].length; j++) {
                    out.writeShort(steps[i][k][j]);
                }
            }
        }
        AiScript s = new AiScript();
        s.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return s;
    }

    private static final int[] NONE = {};
    private static final int[] UNIT_TYPE_1 = {17, 2, 1};

    // Attaches a copy to a unit of the given type (stat 17) and returns the steps chosen on each tick
    private static String run(AiScript template, int type, int ticks) {
        Player unit = new Player();
        unit.setStat((byte) 17, type);
        unit.setStat((byte) 25, 40);
        unit.setStat((byte) 26, 40);
        AiScript s = template.copy();
        unit.steering = s;
        s.attach(unit);
        StringBuffer seq = new StringBuffer();
        for (int i = 0; i < ticks; i++) {
            s.tick();
            seq.append(s.currentStep);
        }
        return seq.toString();
    }

    @Test
    public void mode0PicksHighestPriorityWhoseConditionsHold() throws IOException {
        AiScript s = script(0, new int[][][] {
            {{6, 0}, NONE, NONE},
            {{6, 2}, UNIT_TYPE_1, NONE},
            {{6, 1}, NONE, NONE},
            {{6, 3}, NONE, {23, 3, 99}}}); // hero level above 99 never holds
        assertEquals("2", run(s, 0, 1));
        assertEquals("1", run(s, 1, 1));
    }

    @Test
    public void mode1LoopsInOrderSkippingUnmetSteps() throws IOException {
        AiScript s = script(1, new int[][][] {{{6, 0}, UNIT_TYPE_1, NONE}, {{6, 1}, NONE, NONE}, {{6, 0}, NONE, NONE}});
        assertEquals("01201", run(s, 1, 5));
        // step 0 fails its condition, so step 1 lacks its prerequisite
        assertEquals("222", run(s, 0, 3));
    }

    @Test
    public void mode2RunsTheStepsOnce() throws IOException {
        AiScript s = script(2, new int[][][] {{{6, 0}, NONE, NONE}, {{6, 1}, NONE, NONE}, {{6, 0}, NONE, NONE}});
        Player unit = new Player();
        AiScript copy = s.copy();
        unit.steering = copy;
        copy.attach(unit);
        for (int i = 0; i < 6; i++) {
            copy.tick();
        }
        assertTrue(copy.finished);
        assertEquals(2, copy.currentStep);
        assertArrayEquals(new byte[] {1, 1, 1}, copy.completed);
    }

    @Test(timeout = 20000)
    public void mode1WithNoEligibleStepWaitsForALaterTick() throws IOException {
        // step 0 needs a unit of type 1 and step 1 needs step 0: nothing runs for type 0
        AiScript s = script(1, new int[][][] {{{6, 0}, UNIT_TYPE_1, NONE}, {{6, 1}, NONE, NONE}});
        run(s, 0, 3);
        assertEquals("01", run(s, 1, 2));
    }
}
