package comms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A TCP connection to the log server; each record goes out as one UTF-8 line.
 */
public class Client{
    private final String host;
    private final int port;
    private Socket socket = null;
    private volatile boolean running = false;
    
    public Client(String host, int port){
        this.host = host;
        this.port = port;
    }
    
    // Throws when no connection can be made; a reader thread notices when the server goes away
    public void start() throws IOException{
        Socket newSocket = new Socket(this.host, this.port);
        this.socket = newSocket;
        this.running = true;
        Thread watcher = new Thread(() -> {
            try(newSocket){
                while(newSocket.getInputStream().read() != -1){}
            }catch(IOException ex){
                // a reset connection ends the same way as a closed one
            }
            if(this.socket == newSocket){this.running = false;}
        });
        watcher.setDaemon(true);
        watcher.start();
    }
    
    public boolean isRunning(){
        return this.running;
    }
    
    public void send(String message) throws IOException{
        try{
            OutputStream out = this.socket.getOutputStream();
            out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }catch(IOException ex){
            this.running = false;
            throw ex;
        }
    }
}
