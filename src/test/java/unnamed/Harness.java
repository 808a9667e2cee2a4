/*
 * Runs the messenger MIDlet in a headless MicroEmulator inside the test JVM and plays its server.
 * start, done once per JVM, writes a JAD that points the client at a loopback ServerSocket and
 * launches the emulator. A daemon thread then turns each length-prefixed frame the client sends
 * into a Packet on the received queue, which next() reads. The input helpers post work to the
 * display's event thread with callSerially and block on a latch, so a test continues only after
 * that work, and anything queued before it, has run. fire and type act on the shown Displayable,
 * using reflection to reach its commands.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, in this JVM, against a server played by the test.
 */
final class Harness {
    /**
     * Set once by start and never cleared; a non-null value marks the emulator as running.
     */
    static ServerSocket server;
    /**
     * The client's connection, null until the reader thread accepts it.
     */
    static Socket client;
    static final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<Packet>();

    static synchronized void start(String... options) throws Exception {
        // Later calls, from any test class, return here, so only the first caller's options reach
        // the JAD.
        if (server != null) {
            return;
        }
        // Port 0 takes a free port, with a backlog of 1, on the loopback address only.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        File jad = File.createTempFile("messenger", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Messenger, , unnamed.MessengerMidlet\nMIDlet-Name: Messenger\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0\n");
        // Points the client at the port just bound; each option then becomes one more JAD line.
        out.write("Server: 127.0.0.1:" + server.getLocalPort() + "\nOption-253: me\n");
        for (String option : options) {
            out.write(option + "\n");
        }
        out.close();
        Thread reader = new Thread() {
            public void run() {
                try {
                    client = server.accept();
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    // Each frame is an unsigned 2-byte length followed by that many bytes, decoded
                    // by Event.create. A read error, such as the socket closing, ends the loop
                    // silently.
                    while (true) {
                        byte[] frame = new byte[in.readUnsignedShort()];
                        in.readFully(frame);
                        received.add((Packet) Event.create(frame, frame.length, 0));
                    }
                } catch (IOException e) {
                }
            }
        };
        // A daemon thread, so the blocking read does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
        // Runs the MIDlet from the temp JAD with the system class loader and in-memory record
        // stores.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(), "unnamed.MessengerMidlet" });
        // Waits up to 100 * 50 ms = 5 s for the connection. If none comes, start still returns,
        // with client null.
        for (int i = 0; i < 100 && client == null; i++) {
            Thread.sleep(50);
        }
    }

    static Packet next() throws InterruptedException {
        // Returns null if nothing arrives within 5 s.
        return received.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Sends the client a packet as the server would.
     */
    static void send(Packet packet) throws IOException {
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        // The packet's bytes are wrapped by PrefixedByteArray before being written and flushed.
        out.write(new PrefixedByteArray(packet.toBytes()).toBytes());
        out.flush();
    }

    static void ack(Packet request, int status) throws IOException {
        // Answers a request with a type 19, command 14 packet that carries its request id and a
        // 4-byte body whose last byte is the status; status 1 gives 0, 0, 0, 1.
        send(new Packet(19, 14, request.getRequestId(), new byte[0], new byte[] { 0, 0, 0, (byte) status }));
    }

    static DisplayHost host() {
        return (DisplayHost) BaseCanvas.getCanvas();
    }

    static void press(int gameAction) throws InterruptedException {
        // Maps the game action to the key code the host uses for it.
        key(host().getKeyCode(gameAction));
    }

    /**
     * Input arrives on the display's event thread, as from the device.
     */
    static void key(final int code) throws InterruptedException {
        onEventThread(new Runnable() {
            public void run() {
                // Press and release go in one task, and settle then runs anything they queued.
                host().keyPressed(code);
                host().keyReleased(code);
            }
        });
        settle();
    }

    static void pointer(final int x, final int y, final boolean drag) throws InterruptedException {
        onEventThread(new Runnable() {
            public void run() {
                // A single press or drag, with no release and no settle; callers settle or paint
                // when they need the result.
                if (drag) {
                    host().pointerDragged(x, y);
                } else {
                    host().pointerPressed(x, y);
                }
            }
        });
    }

    /**
     * Runs what the display's event thread has queued, then paints the current screen.
     */
    static Image paint() throws InterruptedException {
        // Sized to the host canvas and painted on the event thread after the tasks queued before
        // it.
        final Image image = Image.createImage(host().getWidth(), host().getHeight());
        onEventThread(new Runnable() {
            public void run() {
                BaseCanvas.getCurrent().paint(image.getGraphics());
            }
        });
        return image;
    }

    static void settle() throws InterruptedException {
        // A null task still queues behind earlier ones, so returning means they have run.
        onEventThread(null);
    }

    static void onEventThread(final Runnable work) throws InterruptedException {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        BaseCanvas.getDisplay().callSerially(new Runnable() {
            public void run() {
                if (work != null) {
                    work.run();
                }
                done.countDown();
            }
        });
        // Waits at most 5 s and returns silently if the task has not finished.
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * Fires the command with this label of the Displayable that is shown, as the user would.
     */
    static void fire(String label) throws Exception {
        settle();
        // settle comes first, so the display's current screen is the one earlier steps showed.
        javax.microedition.lcdui.Displayable shown = BaseCanvas.getDisplay().getCurrent();
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        // getCommands and getCommandListener are not public on Displayable, so they are opened by
        // reflection.
        commands.setAccessible(true);
        listener.setAccessible(true);
        // A null label sends List.SELECT_COMMAND, as selecting a list item would.
        if (label == null) {
            ((javax.microedition.lcdui.CommandListener) listener.invoke(shown)).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, shown);
            settle();
            return;
        }
        for (Object command : (java.util.Vector<?>) commands.invoke(shown)) {
            // The first command whose label matches is fired on the calling thread, and the work
            // it queues is then settled.
            if (((javax.microedition.lcdui.Command) command).getLabel().equals(label)) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(shown)).commandAction((javax.microedition.lcdui.Command) command, shown);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /**
     * Opens a soft key's menu, moves up from its last entry and fires the one it reaches.
     */
    static void menu(int softKey, int ups) throws InterruptedException {
        // For example, menu(SOFT2, 1) opens SOFT2's menu, moves up once to the entry above the
        // last, and fires it with key -5.
        key(softKey);
        for (int i = 0; i < ups; i++) {
            key(-1);
        }
        key(-5);
        settle();
    }

    /**
     * Types into the text box that is shown and confirms it.
     */
    static void type(String text, String confirm) throws Exception {
        // After settling, the shown screen must be a TextBox, or the cast fails with a
        // ClassCastException.
        settle();
        ((javax.microedition.lcdui.TextBox) BaseCanvas.getDisplay().getCurrent()).setString(text);
        fire(confirm);
    }

    /**
     * Waits for the condition, tested on the event thread, for up to five seconds.
     */
    static void waitFor(final java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // An array, so the anonymous task can write the result; each of up to 100 tries sleeps 50
        // ms before checking.
        final boolean[] met = new boolean[1];
        for (int i = 0; i < 100 && !met[0]; i++) {
            Thread.sleep(50);
            onEventThread(new Runnable() {
                public void run() {
                    try {
                        met[0] = condition.call();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        if (!met[0]) {
            throw new AssertionError("timed out");
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off alpha so pixels compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Raw key codes the tests press for the soft keys.
     */
    static final int SOFT1 = -6, SOFT2 = -7, SOFT3 = -11;
}
