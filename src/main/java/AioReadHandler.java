import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Observable;

public class AioReadHandler extends Observable implements
		CompletionHandler<Integer, ByteBuffer> {

	private AsynchronousSocketChannel socket;

	public AioReadHandler(AsynchronousSocketChannel socket) {
		this.socket = socket;
	}

	private byte[] dstBuffer = null;

	/// <summary>
	/// 缓冲区
	/// </summary>
	public byte[] GetDstBuffer() {
		return dstBuffer;
	}

	private Boolean isReceived = false;

	/// <summary>
	/// 数据是否接收成功
	/// </summary>
	public Boolean GetIsReceived() {
		return isReceived;
	}

	/// <summary>
	/// 任务取消回调函数
	/// </summary>
	public void cancelled(ByteBuffer attachment) {
		System.out.println("cancelled");
	}

	/// <summary>
	/// 等待期望数据数量任务完成后回调函数
	/// </summary>
	/// <param name="i">读取的字节数</param>
	/// <param name="buf"></param>
	@Override
	public void completed(Integer i, ByteBuffer buf) {
		// A count of 0 matches neither branch, so there is no notification and no further read.
		if (i > 0) {
			// 翻转
			buf.flip();
			// 缓冲区初始化
			dstBuffer = new byte[buf.limit()];
			// Copies exactly the bytes of this read. For example, 1200 bytes read gives a
			// 1200-byte array, so buf can be cleared and reused for the next read.
			buf.get(dstBuffer);
			// 清理中转缓冲区
			buf.clear();
			// 接收成功
			isReceived = true;
			// Observers are notified before the next read is issued, so dstBuffer cannot change
			// while they handle it.
			this.setChanged();
			this.notifyObservers();
			// 继续接收
			this.socket.read(buf, buf, this);
		} else if (i == -1) {
			// 连接已关闭
			isReceived = false;
			// isReceived false tells observers that the peer closed. No further read is issued.
			this.setChanged();
			this.notifyObservers();
			// 清理资源
			buf = null;
			// The channel is closed so that IsConnected reports false and Connect() opens a new one.
			try {
				this.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/// <summary>
	/// 等待期望数据数量任务异常回调函数
	/// </summary>
	/// <param name="exc">异常信息</param>
	/// <param name="buf"></param>
	@Override
	public void failed(Throwable exc, ByteBuffer buf) {
		System.out.println(exc);
		// A failed read, such as a reset connection, ends the connection as a close by the peer does.
		completed(-1, buf);
	}

}
