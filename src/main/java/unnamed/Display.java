package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the messaging server. Each Event goes out as a frame, its bytes behind their
 * two-byte length; a reader turns the frames that come in back into Events and hands them to the
 * running Components, and the items that none of them takes to the chat windows.
 */
public final class Display extends TimerTask {
    private static OutputStream out;
    private static DataInputStream in;
    private static final Vector components = new Vector();
    private static final Vector started = new Vector();
    private static final Timer timer = new Timer();
    /**
     * -1 while no busy bar is shown; otherwise 0 to 90 in steps of 10.
     */
    private static int busyPercent = -1;

    static {
        // The ticker starts when the class is first used and then runs every 200 ms.
        timer.schedule(new Display(), 200, 200);
    }

    /**
     * Opens the connection to host:port and starts its reader.
     */
    public static void connect(String address) throws IOException {
        StreamConnection connection = (StreamConnection) Connector.open("socket://" + address);
        in = connection.openDataInputStream();
        out = connection.openOutputStream();
        new Thread() {
            public void run() {
                read();
            }
        }.start();
    }

    /**
     * True while connected: a component that shares the connection only needs it.
     */
    public static boolean isConnected() {
        return out != null;
    }

    /**
     * A component that does not share the connection needs it to itself.
     */
    public static boolean isIdle() {
        return out != null && started.isEmpty();
    }

    /**
     * Synchronized so frames from different threads never interleave. A failed write marks the
     * connection down, and later sends then return at once.
     */
    public static synchronized void send(Event event) {
        if (out == null) {
            return;
        }
        try {
            out.write(new PrefixedByteArray(event.toBytes()).toBytes());
            out.flush();
        } catch (IOException e) {
            out = null;
        }
    }

    /**
     * Sends an own message to a contact: its id and the text.
     */
    public static void sendMessage(Session to, String text) {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        ByteWriter.writeVarint(body, to.getString(0), true);
        ByteWriter.writeVarint(body, text, true);
        // Type 4, command 1: the same pair that deliver reads as a private message.
        send(new Packet(4, 1, ByteWriter.newRequestId(), new byte[0], body.toByteArray()));
    }

    public static void run(Component component) {
        components.addElement(component);
    }

    public static void showBusy() {
        busyPercent = 0;
        BaseCanvas.setProgressBarEnabled(true);
    }

    public static void hideBusy() {
        busyPercent = -1;
        BaseCanvas.setProgressPercent(100);
    }

    /**
     * The reader: one frame after another until the connection ends.
     */
    static void read() {
        try {
            while (true) {
                // A frame holds 0 to 65535 bytes; readFully waits for all of them, so a frame is
                // never handled in part.
                int length = in.readUnsignedShort();
                byte[] frame = new byte[length];
                in.readFully(frame);
                final Event event = Event.create(frame, length, 0);
                // Each event goes to the display thread, so dispatch and the components run there
                // in arrival order.
                BaseCanvas.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        dispatch(event);
                    }
                });
            }
        } catch (IOException e) {
            // End of stream or any read error marks the connection down, and the reader stops.
            out = null;
        }
    }

    static void dispatch(Event event) {
        // Started components see each event first; the first that returns true takes it.
        for (int i = 0; i < started.size(); i++) {
            if (((Component) started.elementAt(i)).handleEvent(event)) {
                return;
            }
        }
        // Every event is cast to Packet; only type 4 reaches the chat windows.
        if (((Packet) event).getType() == 4) {
            deliver((Packet) event);
        }
    }

    /**
     * An incoming item: the sender's id, a hidden flag, the time in seconds, then by command a
     * private message (text), an emote (header, text) or an invite (kind, name, reason, accepted).
     */
    static void deliver(Packet packet) {
        byte[] body = packet.getPayload();
        int[] pos = new int[1];
        String from = ByteWriter.readString(body, pos);
        boolean hidden = ByteWriter.readVarint(body, pos) != 0;
        // Seconds to milliseconds; the long factor keeps the product from overflowing int.
        long time = ByteWriter.readVarint(body, pos) * 1000L;
        Payload item;
        switch (packet.getCommand()) {
        case 1:
            item = new PrivateMessage(ByteWriter.readString(body, pos));
            break;
        case 2:
            String header = ByteWriter.readString(body, pos);
            item = new EmoteMessage(header, ByteWriter.readString(body, pos));
            break;
        case 3:
            int kind = ByteWriter.readVarint(body, pos);
            String name = ByteWriter.readString(body, pos);
            String reason = ByteWriter.readString(body, pos);
            // An empty reason is passed on as null.
            item = new InviteMessage(kind, name, reason.length() == 0 ? null : reason, ByteWriter.readVarint(body, pos) != 0);
            break;
        default:
            // An unknown command is dropped before any temporary contact is made.
            return;
        }
        item.time = time;
        item.hidden = hidden;
        Session session = Sessions.find(from);
        if (session == null) {
            // a sender who is not on the list gets a temporary contact
            session = new Session(from, from);
            session.setFlag(8, true);
            Sessions.add(session);
        }
        ScreenRegistry.deliver(session, item);
    }

    /**
     * The ticker hands each tick to the display's event thread, where the events are handled too.
     */
    public final void run() {
        if (BaseCanvas.getDisplay() != null) {
            BaseCanvas.getDisplay().callSerially(new Runnable() {
                public void run() {
                    tick();
                }
            });
        }
    }

    /**
     * Starts each waiting component once canStart allows it, and ends it once it is done
     * (finish 1) or has failed (finish 3).
     */
    static void tick() {
        // The busy bar climbs 10 a tick and stops at 90: 0, 10, ..., 90; hideBusy sets it to 100.
        if (busyPercent >= 0 && busyPercent < 90) {
            BaseCanvas.setProgressPercent(busyPercent += 10);
        }
        // A copy, so components added or removed during start or finish do not disturb the loop.
        Vector waiting = (Vector) components.clone();
        for (int i = 0; i < waiting.size(); i++) {
            Component component = (Component) waiting.elementAt(i);
            if (!started.contains(component) && component.canStart()) {
                started.addElement(component);
                component.start();
            }
            // Done is checked before failed, and in the same tick a component starts.
            int result = component.isDone() ? 1 : component.hasFailed() ? 3 : 0;
            if (result != 0) {
                components.removeElement(component);
                started.removeElement(component);
                // A failure hides the busy bar before finish runs; a success leaves it as it is.
                if (result == 3 && busyPercent >= 0) {
                    hideBusy();
                }
                component.finish(result);
            }
        }
    }
}
