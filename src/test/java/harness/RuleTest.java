package harness;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The rule test classes borrow the game's state (the frame loop paused) and give it back. */
public abstract class RuleTest {
    private static Object[] kept;

    @BeforeClass
    public static void borrow() {
        kept = Rules.borrow();
    }

    @AfterClass
    public static void giveBack() {
        Rules.giveBack(kept);
    }
}
