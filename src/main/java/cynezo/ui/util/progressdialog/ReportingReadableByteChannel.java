package cynezo.ui.util.progressdialog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.function.Consumer;

/**
 * A readable byte channel which wraps another channel and notifies a listener
 * of the number of bytes read whenever a read returns a positive count.
 */
public class ReportingReadableByteChannel implements ReadableByteChannel {

	private final ReadableByteChannel byteChannel;
	private final Consumer<Integer> readListener;

	public ReportingReadableByteChannel(ReadableByteChannel byteChannel,
			Consumer<Integer> readListener) {
		this.byteChannel = byteChannel;
		this.readListener = readListener;
	}

	@Override
	public int read(ByteBuffer outputBuffer) throws IOException {
		int numberOfBytesRead = byteChannel.read(outputBuffer);
		// Counts of 0 and -1 (end of stream) are not reported, so the listener's running sum
		// equals the bytes delivered.
		if (numberOfBytesRead > 0) {
			readListener.accept(numberOfBytesRead);
		}
		return numberOfBytesRead;
	}

	@Override
	public boolean isOpen() {
		return byteChannel.isOpen();
	}

	@Override
	public void close() throws IOException {
		// Closing this channel closes the wrapped channel.
		byteChannel.close();
	}
}
