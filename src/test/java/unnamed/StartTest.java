package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void mainScreenShowsAfterStart() throws Exception {
        Harness.settle();
        assertSame(UiManager.main, BaseCanvas.getCurrent());
        assertSame(Harness.host(), BaseCanvas.getDisplay().getCurrent());
        System.out.println("size " + Harness.host().getWidth() + "x" + Harness.host().getHeight() + " keys " + Harness.host().getKeyCode(javax.microedition.lcdui.Canvas.UP) + " " + Harness.host().getKeyCode(javax.microedition.lcdui.Canvas.FIRE) + " " + Harness.host().getKeyName(-6));
    }
}
