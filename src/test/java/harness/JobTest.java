package harness;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** The job test classes: a fresh game with empty record stores; each test starts at the main menu. */
public abstract class JobTest {
    @BeforeClass
    public static void begin() {
        Play.fresh();
    }

    @AfterClass
    public static void end() {
        Play.leave();
    }

    @Before
    public void mainMenu() {
        Play.mainMenu();
    }
}
