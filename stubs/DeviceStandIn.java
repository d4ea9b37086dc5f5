// A stand-in for the device that AsyncTCPClient talks to; it is not the device.
// Run with: java stubs/DeviceStandIn.java PORT
// It listens on 127.0.0.1:PORT, accepts one connection after another, prints each chunk it
// receives with its byte count and its bytes in hex, and sends the same bytes back.
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DeviceStandIn {

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("connected " + socket.getRemoteSocketAddress());
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        StringBuilder hex = new StringBuilder();
                        for (int i = 0; i < count; i++) {
                            hex.append(String.format(" %02x", buffer[i]));
                        }
                        System.out.println(count + " bytes:" + hex);
                        out.write(buffer, 0, count);
                        out.flush();
                    }
                    System.out.println("closed");
                } catch (Exception ex) {
                    System.out.println(ex);
                }
            }
        }
    }
}
