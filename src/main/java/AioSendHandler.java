import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Observable;

public class AioSendHandler extends Observable implements CompletionHandler<Integer, ByteBuffer> {
    /// <summary>
    /// 客户端Socket对象
    /// </summary>
    private AsynchronousSocketChannel socket;

    /// <summary>
    /// 是否发送成功
    /// </summary>
    private Boolean isSended = false;

    /// <summary>
    /// 数据是否发送成功
    /// </summary>
    public Boolean GetIsSended() {
        return isSended;
    }

    /// <summary>
    /// 构造函数
    /// </summary>
    /// <param name="socket">客户端Socket对象</param>
    public AioSendHandler(AsynchronousSocketChannel socket) {
        this.socket = socket;
    }

    /// <summary>
    /// 当前发送任务完成后回调函数
    /// </summary>
    /// <param name="i">写入的字节数</param>
    /// <param name="buf"></param>
    @Override
    public void completed(Integer i, ByteBuffer buf) {
        // After a partial write, buf still has bytes remaining, and writing it again continues
        // from its position. Once buf is empty, the next completion reports 0 and the chain stops.
        // One payload can therefore produce several true notifications.
        if (i > 0) {
        	socket.write(buf, buf, this);
            //发送成功
            isSended = true;
            this.setChanged();
            this.notifyObservers();
        } else if (i == -1) {
            //发送失败
        	buf = null;
            isSended = false;
            this.setChanged();
            this.notifyObservers();
        }
    }

    /// <summary>
    /// 当前发送任务异常回调函数
    /// </summary>
    /// <param name="exc">异常信息</param>
    /// <param name="attachment"></param>
    @Override
    public void failed(Throwable exc, ByteBuffer attachment) {
        //发送失败
        isSended = false;
        // Observers read the failure through GetIsSended, because no argument is passed.
        this.setChanged();
        this.notifyObservers();
    }
}
