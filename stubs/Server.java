/*
 * A stand-in for the messaging server, for trying the client on this machine: run it with
 * "java stubs/Server.java [port [file]]" (port 5190 by default). It keeps its own copy of the
 * contact list (groups by id, contacts by id) in the file (server-contacts.txt in the folder it is
 * run from by default), read at its start and written after each change it accepts, and answers
 * each add (19/8), update (19/9) and delete (19/10) with an acknowledgement (19/14) whose status it
 * computes from that copy: 0 done, 3 already there, 2 not found. It prints what the client sends.
 * Lines typed on its console send the client incoming items:
 *   msg FROM TEXT                       a private message
 *   emote FROM HEADER TEXT              an emote with its header
 *   invite FROM 1 NAME                  an invite
 *   invite FROM 2 NAME yes|no [REASON]  an invite accepted, or refused with or without a reason
 *   invite FROM 3 NAME REASON           a request for authorisation
 *   list                                prints the server's copy of the contact list
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class Server {
    static final Map<Integer, String> groups = new TreeMap<>();
    static final Map<String, String[]> contacts = new TreeMap<>(); // id -> group, item id, name
    static DataOutputStream client;
    static File file;

    public static void main(String[] args) throws Exception {
        file = new File(args.length > 1 ? args[1] : "server-contacts.txt");
        if (file.exists()) {
            for (String line : java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t", -1);
                if (f[0].equals("group")) groups.put(Integer.parseInt(f[1]), f[2]);
                else contacts.put(f[1], new String[] { f[2], f[3], f[4] });
            }
        }
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 5190, 5, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalPort());
        Thread console = new Thread(Server::console);
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            System.out.println("client connected");
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            client = out;
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                int type = frame[0] & 0xFF, command = frame[1] & 0xFF;
                int requestId = ((frame[2] & 0xFF) << 24) | ((frame[3] & 0xFF) << 16) | ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
                int extra = ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF);
                int[] pos = { 8 + extra };
                if (type == 4 && command == 1) {
                    System.out.println("message to " + string(frame, pos) + ": " + string(frame, pos));
                } else if (type == 19 && command >= 8 && command <= 10) {
                    int status = edit(command, frame, pos);
                    if (status == 0) save();
                    System.out.println("  -> status " + status);
                    send(19, 14, requestId, new byte[] { 0, 0, 0, (byte) status });
                } else {
                    System.out.println("packet " + type + "/" + command);
                }
            }
        } catch (IOException e) {
            System.out.println("client gone");
        }
    }

    /** Applies an add (8), update (9) or delete (10) of a group or a contact and returns its status. */
    static synchronized int edit(int command, byte[] body, int[] pos) {
        String verb = command == 8 ? "add" : command == 9 ? "update" : "delete";
        String name = string(body, pos);
        int first = varint(body, pos), second = varint(body, pos), kind = varint(body, pos);
        if (kind == 1) {
            List<Integer> members = new ArrayList<>();
            if (varint(body, pos) != 0) {
                varint(body, pos);
                for (int count = varint(body, pos) / 2; count > 0; count--) {
                    members.add(varint(body, pos));
                }
            }
            if (first == 0) {
                System.out.println(verb + " group order " + members);
                return groups.keySet().containsAll(members) ? 0 : 2;
            }
            System.out.println(verb + " group " + first + " \"" + name + "\" items " + members);
            boolean known = groups.containsKey(first);
            if (command == 8) {
                if (known) return 3;
                groups.put(first, name);
            } else if (!known) {
                return 2;
            } else if (command == 9) {
                groups.put(first, name);
            } else {
                groups.remove(first);
                contacts.values().removeIf(c -> c[0].equals(Integer.toString(first)));
            }
            return 0;
        }
        String nick = name;
        boolean awaiting = false;
        int end = pos[0] + varint(body, pos);
        while (pos[0] < end) {
            int tag = varint(body, pos);
            if (tag == 305) nick = string(body, pos);
            else { awaiting |= tag == 102; pos[0] += varint(body, pos); }
        }
        System.out.println(verb + " contact " + name + " \"" + nick + "\" group " + first + " item " + second + (awaiting ? " awaiting authorisation" : ""));
        boolean known = contacts.containsKey(name);
        if (command == 8) {
            if (known) return 3;
            if (!groups.containsKey(first)) return 2;
        } else if (!known) {
            return 2;
        }
        if (command == 10) contacts.remove(name);
        else contacts.put(name, new String[] { Integer.toString(first), Integer.toString(second), nick });
        return 0;
    }

    /** Writes the list to the file: one line a group (id, name), one a contact (id, group, item id, name). */
    static synchronized void save() throws IOException {
        List<String> lines = new ArrayList<>();
        groups.forEach((id, name) -> lines.add("group\t" + id + "\t" + name));
        contacts.forEach((id, c) -> lines.add("contact\t" + id + "\t" + String.join("\t", c)));
        java.nio.file.Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    static void console() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = reader.readLine()) != null;) {
                String[] w = line.trim().split(" +", 5);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (w[0].equals("list")) {
                    synchronized (Server.class) {
                        groups.forEach((id, name) -> System.out.println("group " + id + " " + name));
                        contacts.forEach((id, c) -> System.out.println("contact " + id + " \"" + c[2] + "\" group " + c[0] + " item " + c[1]));
                    }
                    continue;
                }
                if (w.length < 3) {
                    System.out.println("?");
                    continue;
                }
                writeString(body, w[1]);
                body.write(0);
                writeVarint(body, (int) (System.currentTimeMillis() / 1000));
                String rest = line.trim().split(" +", 3)[2];
                int command;
                if (w[0].equals("msg")) {
                    command = 1;
                    writeString(body, rest);
                } else if (w[0].equals("emote") && w.length >= 4) {
                    command = 2;
                    writeString(body, w[2]);
                    writeString(body, rest.substring(w[2].length()).trim());
                } else if (w[0].equals("invite") && w.length >= 4) {
                    command = 3;
                    int kind = Integer.parseInt(w[2]);
                    String[] v = line.trim().split(" +", kind == 2 ? 6 : 5);
                    boolean accepted = kind == 2 && v.length > 4 && v[4].equals("yes");
                    String reason = kind == 2 ? (v.length > 5 ? v[5] : "") : (v.length > 4 ? v[4] : "");
                    writeVarint(body, kind);
                    writeString(body, v[3]);
                    writeString(body, reason);
                    writeVarint(body, accepted ? 1 : 0);
                } else {
                    System.out.println("?");
                    continue;
                }
                send(4, command, 0, body.toByteArray());
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("console: " + e);
        }
    }

    static synchronized void send(int type, int command, int requestId, byte[] body) throws IOException {
        if (client == null) {
            System.out.println("no client");
            return;
        }
        client.writeShort(8 + body.length);
        client.write(type);
        client.write(command);
        client.writeInt(requestId);
        client.writeShort(0);
        client.write(body);
        client.flush();
    }

    static int varint(byte[] b, int[] pos) {
        int value = 0;
        for (int shift = 0;; shift += 7) {
            int x = b[pos[0]++];
            value |= (x & 0x7F) << shift;
            if ((x & 0x80) == 0) return value;
        }
    }

    static String string(byte[] b, int[] pos) {
        int length = varint(b, pos);
        String s = new String(b, pos[0], length, StandardCharsets.UTF_8);
        pos[0] += length;
        return s;
    }

    static void writeVarint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    static void writeString(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }
}
