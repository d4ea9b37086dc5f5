import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Observable;
import java.util.Observer;

//使用CompletionHandler接口
public class AioConnectHandler extends Observable implements Observer, CompletionHandler<Void, AsynchronousSocketChannel> {
    /// <summary>
    /// 是否已连接
    /// </summary>
    private Boolean isConnected = false;

    public Boolean GetIsConnected() {
        return isConnected;
    }

    /// <summary>
    /// 当前接收数据对象
    /// </summary>
    private AioReadHandler readHandler = null;

    public AioReadHandler GetReadHandler() {
        return readHandler;
    }

    /// <summary>
    /// 当前任务完成后回调函数
    /// </summary>
    /// <param name="result">异步操作结果</param>
    /// <param name="connector">已连接的Socket</param>
    @Override
    public void completed(Void result, AsynchronousSocketChannel connector) {
        // Observers receive Boolean true before reading starts, so they see the connection before
        // any received bytes.
        try {
            isConnected = true;
            this.setChanged();
            this.notifyObservers(isConnected);
            //开始接收
            startRead(connector);
        } catch (Exception ex) {
            isConnected = false;
            this.setChanged();
            this.notifyObservers(isConnected);
            ex.printStackTrace();
        }

    }

    /// <summary>
    /// 当前任务异常回调函数
    /// </summary>
    /// <param name="exc">异常信息</param>
    /// <param name="attachment"></param>
    @Override
    public void failed(Throwable exc, AsynchronousSocketChannel attachment) {
        isConnected = false;
        this.setChanged();
        this.notifyObservers(isConnected);
        exc.printStackTrace();
    }

    /// <summary>
    /// 开始接收数据
    /// </summary>
    /// <param name="socket"></param>
    public void startRead(AsynchronousSocketChannel socket) {
        // This one buffer is reused by every read on the connection, so a single read delivers at
        // most DEFAULTBUFFERSIZE bytes.
        ByteBuffer clientBuffer = ByteBuffer.allocate(AsyncTCPClient.DEFAULTBUFFERSIZE);
        try {
            //实例化一个AioReadHandler对象
            readHandler = new AioReadHandler(socket);
            //注册观察者接收数据 
            readHandler.addObserver(this);
            //读取数据
            socket.read(clientBuffer, clientBuffer, readHandler);
        } catch (Exception ex) {
            isConnected = false;
            this.setChanged();
            this.notifyObservers(isConnected);
            ex.printStackTrace();
        }
    }


    /**
     * Forwards only data notifications from readHandler; the GetIsReceived check drops the
     * notification sent when the peer closes the connection. readHandler is set in startRead, so
     * this relies on startRead having run.
     */
    @Override
    public void update(Observable o, Object arg) {
        //只转发新接收的数据，连接关闭时不转发
        if (o.getClass().equals(readHandler.getClass()) && readHandler.GetIsReceived()) {
            this.setChanged();
            this.notifyObservers(readHandler.GetDstBuffer());
        }
    }
}
