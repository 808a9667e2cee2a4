package unnamed;

import org.junit.Test;

public class ScratchTest {
    @Test
    public void look() throws Exception {
        Harness.start("Large-Font: true");
        for (int g = 1; g <= 3; g++) {
            CountedLabel r = new CountedLabel(g, "Group " + g);
            RecordOps.addRecord(r);
            for (int c = 0; c < 4; c++) {
                Session s = new Session("c" + g + c, "Contact " + g + c);
                s.setInt(65, g);
                Sessions.add(s);
            }
        }
        Sessions.find("c11").setFlag(16, true);
        Sessions.find("c12").setFlag(64, true);
        Dialogs.update();
        Harness.save(Harness.paint(), "main");
        Harness.press(javax.microedition.lcdui.Canvas.DOWN);
        Harness.press(javax.microedition.lcdui.Canvas.DOWN);
        Harness.key(Harness.SOFT1);
        Harness.save(Harness.paint(), "menu");
        Harness.key(Harness.SOFT1);
        Harness.press(javax.microedition.lcdui.Canvas.FIRE);
        Harness.settle();
        javax.microedition.lcdui.TextBox tb = (javax.microedition.lcdui.TextBox) BaseCanvas.getDisplay().getCurrent();
        tb.setString("my reply :D");
        Harness.fire("Send");
        System.out.println("sent " + Harness.next().getType());
        Harness.save(Harness.paint(), "chat0");
        Harness.send(new Packet(4, 1, 0, new byte[0], body("c11", "Hello there, this is a fairly long message that should wrap over several lines :) and <3 too")));
        Thread.sleep(500);
        Harness.settle();
        Harness.save(Harness.paint(), "after");
        ScreenRegistry.focus(Sessions.find("c11"));
        Harness.save(Harness.paint(), "chat");
    }

    static byte[] body(String from, String text) {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        ByteWriter.writeVarint(b, from, true);
        ByteWriter.writeVarint(b, 0, true);
        ByteWriter.writeVarint(b, (int) (System.currentTimeMillis() / 1000), true);
        ByteWriter.writeVarint(b, text, true);
        return b.toByteArray();
    }
}
