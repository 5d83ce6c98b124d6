package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashPagesLeadToTheMainMenu() throws Exception {
        Emulator game = Emulator.toMenu();
        assertEquals(133, game.state());
        game.stop();
    }
}
