/*
 * Stand-in for the log server that STLogger sends its records to, which can't be had here.
 * It listens on port 3000 of this machine, serves several clients at once, and prints each
 * line it receives. Run it with: java stubs/LogServer.java
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LogServer {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(3000)) {
            System.out.println("Log server listening on port 3000");
            while (true) {
                Socket client = server.accept();
                new Thread(() -> print(client)).start();
            }
        }
    }

    private static void print(Socket client) {
        try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                System.out.println(line);
            }
        } catch (IOException ex) {
            System.out.println("Connection lost: " + ex.getMessage());
        }
    }
}
