import org.junit.Test;

public class LevelsScratchTest {
    @Test
    public void allLevels() throws Exception {
        int from = Integer.getInteger("from", 0), to = Integer.getInteger("to", 9);
        Emulator.eraseSaves();
        Emulator g = Emulator.start();
        g.toMainMenu();
        for (int level = from; level <= to; level++) {
            for (int d = 0; d < 3; d++) {
                ((byte[]) g.get("options"))[4] = (byte) level;
                ((byte[]) g.get("options"))[3] = (byte) d;
                ((byte[]) g.get("options"))[5] = 5;
                g.set("nextState", 5);
                g.await(Emulator.GAME, 15);
                long t = System.currentTimeMillis();
                int items = g.autopilot();
                System.out.println("LEVEL " + level + " d" + d + " -> state " + g.state() + " energy " + g.intField("energy") + " lives " + g.intField("lives") + " score " + g.intField("score") + " items " + items + " secs " + (System.currentTimeMillis() - t) / 1000);
                g.await(Emulator.CLEAR, 5);
                g.frames(60);
                g.press(Emulator.SOFT_LEFT);
                g.await(Emulator.MENU, 10);
                g.settle();
            }
        }
        System.out.println("ERRORS " + g.errors);
    }
}
