/*
 * Stand-in for the push-to-talk server, which can't be had here. Clients connect over TCP, each with a name
 * and a channel; it answers and relays in the words that NetClient.ProcessReadData reads:
 *   login,<name>,<channel>,   -> loginok,<name>,  then, in a write of its own, requestgpsinfo (an empty name: loginfailed)
 *   keepalive                 -> keepalive
 *   chan,<channel>,           moves the client to that channel
 *   userslist                 -> userstart,<name>,<name>,...,userend (the names in the client's channel)
 *   starttalk ... stoptalk    to the others in the channel: starttalk,<name>, then what the client sends (its voice)
 *                             as it comes, then stoptalk
 *   gpsinfo,<lat>,<lng>,      kept as the client's position, and logged
 * Start: java -cp target/classes talkserver.TalkServer [port]
 */
package talkserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TalkServer {
    public static final int DEFAULT_PORT = 5050;
    private static final String[] WORDS = {"keepalive", "userslist", "starttalk", "stoptalk", "login,", "chan,", "gpsinfo,"};
    private final ServerSocket server;
    private final List<Client> clients = new CopyOnWriteArrayList<>();

    public TalkServer(int port) throws IOException {
        server = new ServerSocket(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        new Thread(this::accept, "talk server").start();
    }

    public void close() throws IOException {
        server.close();
        for (Client c : clients) {
            c.socket.close();
        }
    }

    /** The last position a client of that name sent, as "lat,lng"; null where none has. */
    public String position(String name) {
        for (Client c : clients) {
            if (c.name.equals(name) && c.position != null) {
                return c.position;
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        TalkServer s = new TalkServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("talk server on port " + s.getPort());
        s.accept();
    }

    private void accept() {
        try {
            while (true) {
                Client c = new Client(server.accept());
                clients.add(c);
                if (server.isClosed()) {
                    c.socket.close(); // accepted while close() ran: closed too
                }
                new Thread(c::serve, "talk client").start();
            }
        } catch (IOException e) {
            // the server is closed
        }
    }

    private class Client {
        final Socket socket;
        volatile String name = "";
        volatile String channel = "";
        volatile String position;
        boolean talking;

        Client(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            byte[] buf = new byte[4096];
            String pending = "";
            try (InputStream in = socket.getInputStream()) {
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    pending = handle(pending + new String(buf, 0, n, ISO_8859_1));
                }
            } catch (IOException | InterruptedException e) {
                // the client is gone
            } finally {
                clients.remove(this);
                if (talking) {
                    relay("stoptalk");
                }
            }
        }

        synchronized void send(String words) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(words.getBytes(ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                // the client is gone: its own thread ends it
            }
        }

        void relay(String words) {
            for (Client c : clients) {
                if (c != this && !c.name.isEmpty() && c.channel.equals(channel)) {
                    c.send(words);
                }
            }
        }

        /** Handles the whole words at the start of what came; returns the rest, which waits for more. */
        String handle(String s) throws InterruptedException {
            for (int k = s.indexOf("keepalive"); k >= 0; k = s.indexOf("keepalive")) {
                s = s.substring(0, k) + s.substring(k + "keepalive".length());
                send("keepalive");
            }
            while (!s.isEmpty()) {
                if (talking) {
                    int stop = s.indexOf("stoptalk");
                    // the last bytes may begin a word that the next read ends
                    String voice = stop >= 0 ? s.substring(0, stop) : s.substring(0, Math.max(0, s.length() - 8));
                    if (!voice.isEmpty()) {
                        relay(voice);
                    }
                    if (stop < 0) {
                        return s.substring(voice.length());
                    }
                    talking = false;
                    relay("stoptalk");
                    s = s.substring(stop + "stoptalk".length());
                } else if (s.startsWith("starttalk")) {
                    talking = true;
                    relay("starttalk," + name + ",");
                    s = s.substring("starttalk".length());
                } else if (s.startsWith("userslist")) {
                    StringBuilder list = new StringBuilder("userstart,");
                    for (Client c : clients) {
                        if (!c.name.isEmpty() && c.channel.equals(channel)) {
                            list.append(c.name).append(',');
                        }
                    }
                    send(list.append("userend").toString());
                    s = s.substring("userslist".length());
                } else if (s.startsWith("stoptalk")) {
                    s = s.substring("stoptalk".length());
                } else {
                    int fields = s.startsWith("login,") || s.startsWith("gpsinfo,") ? 3 : s.startsWith("chan,") ? 2 : 0;
                    if (fields == 0) {
                        if (isWordStart(s)) {
                            return s;
                        }
                        s = s.substring(1);
                        continue;
                    }
                    int end = -1;
                    for (int i = 0; i < fields; i++) {
                        end = s.indexOf(',', end + 1);
                        if (end < 0) {
                            return s;
                        }
                    }
                    command(s.substring(0, end).split(",", -1));
                    s = s.substring(end + 1);
                }
            }
            return s;
        }

        private boolean isWordStart(String s) {
            for (String w : WORDS) {
                if (s.length() < w.length() && w.startsWith(s)) {
                    return true;
                }
            }
            return false;
        }

        private void command(String[] f) throws InterruptedException {
            if (f[0].equals("chan")) {
                channel = f[1];
                System.out.println(name + " is on channel " + channel);
            } else if (f[0].equals("gpsinfo")) {
                position = f[1] + "," + f[2];
                System.out.println(name + " is at " + position);
            } else if (f[1].isEmpty()) {
                send("loginfailed");
            } else {
                name = f[1];
                channel = f[2];
                System.out.println(name + " logged in on channel " + channel);
                send("loginok," + name + ",");
                Thread.sleep(200);
                send("requestgpsinfo");
            }
        }
    }
}
