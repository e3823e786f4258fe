package cynezo.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper around a {@link java.lang.Process} that keeps a single UTF-8 {@link BufferedReader} on its standard output,
 * so that the output can be read line by line over several calls.
 * 
 */
public class Process {

	private final java.lang.Process process;
	private final BufferedReader bufferedReader;

	public Process(java.lang.Process process) {
		this.process = process;
		// The reader is made only once, because reading the stream directly elsewhere would miss
		// what the reader has already buffered.
		this.bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
	}

	public BufferedReader getBufferedReader() {
		return bufferedReader;
	}

	public OutputStream getOutputStream() {
		return process.getOutputStream();
	}

	/**
	 * Doesn't read the output. A process that fills its output pipe can block until the reader
	 * drains it.
	 */
	public int waitFor() throws InterruptedException {
		return process.waitFor();
	}

	public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
		return process.waitFor(timeout, unit);
	}

	public void destroy() {
		process.destroy();
	}

	public void destroyForcibly() {
		process.destroyForcibly();
	}
}
