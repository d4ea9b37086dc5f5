/*
 * Connects to a TCP server over an asynchronous channel backed by a fixed pool of 20 threads.
 * AioConnectHandler receives the connect result, starts reading through AioReadHandler and passes
 * each received chunk back here as a byte array. update tells connection notices (Boolean) apart
 * from data (byte[]) and appends data to a file named by the time it was opened. SendData writes
 * to the channel stored under "0" through a new AioSendHandler, so Connect must run before any
 * send.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/// <summary>
/// AIO 客户端
/// </summary>
public class AsyncTCPClient implements Observer {

    /// <summary>
    /// 每次接收数据缓冲区大小
    /// </summary>
    public static final int DEFAULTBUFFERSIZE = 450720;

    /// <summary>
    /// 客户端Socket集合
    /// </summary>
    public static ConcurrentHashMap<String, AsynchronousSocketChannel> sockets = new ConcurrentHashMap<String, AsynchronousSocketChannel>();

    /// <summary>
    /// 异步通道组,提供异步Socket资源
    /// </summary>
    private AsynchronousChannelGroup asyncChannelGroup;
    /// <summary>
    /// 客户端Socket Connector
    /// </summary>
    AsynchronousSocketChannel connector = null;
    /// <summary>
    /// 客户端连接处理程序
    /// </summary>
    AioConnectHandler connectHandler = null;
    /// <summary>
    /// 客户端发送消息处理程序
    /// </summary>
    AioSendHandler sendHandler = null;

    /// <summary>
    /// 是否已连接服务器
    /// </summary>
    public Boolean IsConnected() {
        // connector stays null until Connect first runs, so a client that has never connected
        // reports false instead of throwing.
        if (connector == null) {
            return false;
        } else {
            // isOpen turns false once AioReadHandler closes the channel after end of stream or a
            // failed read, and that is what lets Connect open a fresh channel.
            return connector.isOpen();
        }
    }

    /// <summary>
    /// 服务器IP地址
    /// </summary>
    private String ipAddress = "";

    public String GetIPAddress() {
        return ipAddress;
    }

    public void SetIPAddress(String address) {
        ipAddress = address;
    }

    /// <summary>
    /// 服务端口
    /// </summary>
    private int ipPort = 0;

    public int GetIPPort() {
        return ipPort;
    }

    public void SetIPPort(int port) {
        ipPort = port;
    }

    /// <summary>
    /// 构造函数，完成异步Client端初始化
    /// </summary>
    public AsyncTCPClient() throws Exception {
        //创建异步线程池
        ExecutorService executor = Executors.newFixedThreadPool(20);
        //此对象将为此通道组使用指定的线程池。
        asyncChannelGroup = AsynchronousChannelGroup.withThreadPool(executor);
    }

    /// <summary>
    /// 建立异步Socket连接
    /// </summary>
    /// <param name="ipAddress">服务器Ip地址</param>
    /// <param name="ipPort">服务端口</param>
    public void Connect(String ipAddress, int ipPort) throws Exception {
        // Overwriting the stored address and port before delegating lets a later no-argument
        // Connect reuse them.
        this.ipAddress = ipAddress;
        this.ipPort = ipPort;
        Connect();
    }

    /// <summary>
    /// 使用已设定的地址和端口建立异步Socket连接
    /// </summary>
    public void Connect() throws Exception {
        try {
            // A new channel is opened only when none exists or the previous one is closed;
            // otherwise the call does nothing. The channel opened last is stored under "0", where
            // SendData writes.
            if (connector == null || !connector.isOpen()) {
                //打开异步Socket并设定异步线程池
                connector = AsynchronousSocketChannel.open(this.asyncChannelGroup);
                //将新创建的connector添加到字典
                sockets.put("0", connector);
                //设置Socket选项
                connector.setOption(StandardSocketOptions.TCP_NODELAY, true);
                connector.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                connector.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
                //实例化一个AioConnectHandler对象
                connectHandler = new AioConnectHandler();
                //注册观察者接收连接信息
                connectHandler.addObserver(this);
                //异步Socket连接,connector绑定到AioConnectHandler中，用于后续操作
                connector.connect(new InetSocketAddress(ipAddress, ipPort), connector, connectHandler);
            }
        } catch (IOException ex) {
            // Only IOException from opening the channel or setting options lands here; the result
            // of the connect itself arrives later in AioConnectHandler.completed or failed.
            ex.printStackTrace();
        }
    }

    /**
     * One output file holds every received chunk for this client; it is opened on the first chunk
     * and never closed here, so data from later connections is appended to the same file.
     */
    FileOutputStream stream = null;

    @Override
    public void update(Observable o, Object arg) {
        // Notifications are matched by the class of the sender; connectHandler must already exist,
        // as it does once Connect has opened a channel.
        if (o.getClass().equals(connectHandler.getClass())) {
            // A Boolean comes from the connect handler's state changes, while a byte[] is the copy
            // AioReadHandler made of one completed read.
            if (arg.getClass().equals(Boolean.class)) {
                System.out.println(connectHandler.GetIsConnected());
            } else if (arg.getClass().equals(byte[].class)) {
                if (stream == null) {
                    try {
                        // The pattern yields a 19-character name of date and time down to the
                        // second, created in the working directory.
                        DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                        Date date = new Date();
                        stream = new FileOutputStream(new File(df2.format(date)));
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        // Without a file this chunk cannot be saved; the next chunk tries again.
                        return;
                    }

                }
                byte[] temp = (byte[]) arg;
                try {
                    // Each chunk is written whole and flushed at once, so the file holds
                    // everything received so far even if the process stops.
                    stream.write(temp, 0, temp.length);
                    stream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (o.getClass().equals(sendHandler.getClass())) {
            // sendHandler is replaced on every SendData, so this prints the status of the newest
            // handler, whichever handler sent the notice.
            System.out.println(sendHandler.GetIsSended());
        }

    }

    /// <summary>
    /// 向服务器端发送数据
    /// </summary>
    /// <param name="data">发送数据内容</param>
    public void SendData(byte[] data) throws Exception {
        // Sends go to the channel stored under "0", the one Connect opened most recently.
        AsynchronousSocketChannel socket = sockets.get("0");

        // The buffer wraps data without copying, starting at position 0 with limit data.length,
        // and is also the attachment, so AioSendHandler can issue its next write on the same
        // buffer.
        ByteBuffer clientBuffer = ByteBuffer.wrap(data);
        // Each send gets a handler bound to the channel of this send.
        sendHandler = new AioSendHandler(socket);
        sendHandler.addObserver(this);
        socket.write(clientBuffer, clientBuffer, sendHandler);
    }

    public static void main(String[] args) throws Exception {
        // The work runs on the Swing event thread, though no window is created.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                AsyncTCPClient client = null;
                try {
                    // If construction fails, client stays null and the Connect call below throws,
                    // which the second catch reports.
                    client = new AsyncTCPClient();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    // The first two arguments, when given, name the device's address and port.
                    client.Connect(args.length > 1 ? args[0] : "192.168.1.10", args.length > 1 ? Integer.parseInt(args[1]) : 6869);
                    // Connect returns before the connection completes, so this one-second pause
                    // gives the connect callback time to run before data is sent.
                    Thread.sleep(1000);
                    String dataStr = "61 00 00 00 01 00 01 00 00 00 01 30 07 00 02 10 10 00 03 10 40 06 04 10 0a 00 05 10 00 00 06 10 10 00 03 11 40 16 04 11 0a 00 05 11 00 00 06 11 10 00 03 12 40 26 04 12 0a 00 05 12 00 00 06 12 03 00 01 10 06 00 04 00 10 00 01 20 40 06 02 20 0a 00 03 20 00 00 04 20 11 11 05 20 11 11 05 20 98 01 03 30 3e 00 04 30 7d 00 05 30 bb 00 06 30 fa 00 07 30 9c 00 08 30 bb 00 09 30 da 00 0a 30 fa 00 0b 30 78 00 00 00 63 00 00 00 00 00 80 4e 00 0c 46 4d 50 20 08 4c 50 40 08 4c 50 60 08 4c 50 80 08 4c 50 a0 08 4c 50 c0 08 4c 50 e0 08 4c 50 00 09 4c 50 20 09 4c 50 40 09 4c 50 60 09 4c 50 80 09 4c 50 a0 09 4c 50 c0 09 4c 50 e0 09 4c 50 00 0a 4c 50 20 10 4c 50 40 10 4c 50 60 10 4c 50 80 10 4c 50 a0 10 4c 50 c0 10 4c 50 e0 10 4c 50 00 11 4c 50 20 11 4c 50 40 11 4c 50 60 11 4c 50 80 11 4c 50 a0 11 4c 50 c0 11 4c 50 e0 11 4c 50 00 12 4c 50 20 18 4c 50 40 18 4c 50 60 18 4c 50 80 18 4c 50 a0 18 4c 50 c0 18 4c 50 e0 18 4c 50 00 19 4c 50 20 19 4c 50 40 19 4c 50 60 19 4c 50 80 19 4c 50 a0 19 4c 50 c0 19 4c 50 e0 19 4c 50 00 1a 4c 00 0c 86 4d 50 20 08 4c 50 40 08 4c 50 60 08 4c 50 80 08 4c 50 a0 08 4c 50 c0 08 4c 50 e0 08 4c 50 00 09 4c 50 20 09 4c 50 40 09 4c 50 60 09 4c 50 80 09 4c 50 a0 09 4c 50 c0 09 4c 50 e0 09 4c 50 00 0a 4c 50 20 10 4c 50 40 10 4c 50 60 10 4c 50 80 10 4c 50 a0 10 4c 50 c0 10 4c 50 e0 10 4c 50 00 11 4c 50 20 11 4c 50 40 11 4c 50 60 11 4c 50 80 11 4c 50 a0 11 4c 50 c0 11 4c 50 e0 11 4c 50 00 12 4c 50 20 18 4c 50 40 18 4c 50 60 18 4c 50 80 18 4c 50 a0 18 4c 50 c0 18 4c 50 e0 18 4c 50 00 19 4c 50 20 19 4c 50 40 19 4c 50 60 19 4c 50 80 19 4c 50 a0 19 4c 50 c0 19 4c 50 e0 19 4c 50 00 1a 4c 01 00 03 00";
                    // Tokens are separated by single spaces; a double space would yield an empty
                    // token that parseInt rejects.
                    String[] dataStrSplit = dataStr.trim().split(" ");
                    byte[] data = new byte[dataStrSplit.length];
                    for(int i = 0 ; i< data.length; i++){
                        // Each token is read as base 16 and cast to a signed byte, so "fa" parses
                        // to 250 and is stored as -6.
                        data[i] = (byte) Integer.parseInt(dataStrSplit[i], 16);
                     }
                    // The whole array goes out in one SendData call; its send status is printed by
                    // update.
                    client.SendData(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
