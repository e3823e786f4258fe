package cynezo.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import cynezo.Constants;
import cynezo.util.concurrent.Task;

import org.apache.commons.lang3.SystemUtils;

/**
 * Utility methods for working with {@link Process}es.
 * 
 */
public class ProcessUtil {

	/** When generating scripts, if this script will be executed in the Windows system shell (<code>cmd</code>), then <code>"call"</code> should be prepended to every script call. Otherwise, nothing should be prepended. */
	public static final String POSSIBLE_CALL_PREFIX =
			SystemUtils.IS_OS_WINDOWS
			? "call "
			: "";

	/** Counter to keep track of generated scripts and ensure they have unique file names. */
	private static final AtomicInteger scriptCounter = new AtomicInteger();


	/**
	 * Runs the script with nothing written to its standard input, returning its standard output.
	 */
	public static String runWithTempScript(String scriptContent)
			throws NonZeroExitCodeException, IOException, InterruptedException {
		return runWithTempScript(new byte[0], scriptContent);
	}

	/**
	 * The script file is deleted whether the run returns, throws, or ends with a non-zero exit; a
	 * file already gone by then is ignored.
	 */
	public static String runWithTempScript(byte[] input, String scriptContent)
			throws NonZeroExitCodeException, IOException, InterruptedException {
		File tempScript = createTempScript(scriptContent);
		try {
			return run(input, tempScript.getAbsolutePath());
		} finally {
			try {
				Files.delete(tempScript.toPath());
			} catch (NoSuchFileException e) {
			}
		}
	}
	
	/**
	 * Writes the script to the installation directory with a header for the current system, marks
	 * it executable and returns the file; the caller then owns it and must delete it.
	 */
	public static File createTempScript(String scriptContent) throws IOException {
		if (SystemUtils.IS_OS_WINDOWS) {
			// Stop Windows from echoing each command of the script as it is run:
			scriptContent = "@echo off\n" + scriptContent;
		} else {
			// Run by bash, whose "." passes the arguments on (a script with no interpreter line runs in /bin/sh):
			scriptContent = "#!/bin/bash\n" + scriptContent;
		}
		
		// The counter keeps names unique only within this run of the program, and Files.write
		// overwrites any file of the same name left from an earlier run.
		File tempScript = new File(Constants.INSTALLATION_DIR, "temp-script-" + scriptCounter.incrementAndGet()
				+ (SystemUtils.IS_OS_WINDOWS ? ".bat" : ".sh"));
		// Catching any failure while writing the script, so that the script can be deleted:
		try {
			// Writing script file
			Files.write(tempScript.toPath(), scriptContent.getBytes(StandardCharsets.UTF_8));

			// Making the file executable
			tempScript.setExecutable(true);
			
			return tempScript;
		} catch (Throwable e) {
			// Ensure file is deleted if something goes wrong after it has been created:
			try {
				Files.delete(tempScript.toPath());
			} catch (NoSuchFileException e1) {
			}
			// Rethrowing the caught Throwable still fits "throws IOException", because Java
			// rethrows only the exceptions the try block can raise.
			throw e;
		}
	}

	public static String run(String... command) throws NonZeroExitCodeException, IOException, InterruptedException {
		return run(new byte[0], command);
	}

	public static String run(byte[] input, String... command) throws NonZeroExitCodeException, IOException, InterruptedException {
		final Process process = start(command);
		return runProcess(input, process);
	}

	public static Process start(File script) throws IOException {
		return start(script.getAbsolutePath());
	}

	public static Process start(String... command) throws IOException {
		// Run process
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		// Standard error goes straight to this program's own, so only standard output is collected
		// and returned.
		processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
		return new Process(processBuilder.start());
	}

	/**
	 * Writes through a channel so that interrupting the blocked thread ends the write. Standard
	 * input is flushed but left open for more input.
	 */
	public static void input(byte[] bytes, Process process) throws IOException, InterruptedException {
		try {
			final OutputStream outputStream = process.getOutputStream();
			final WritableByteChannel outputChannel = Channels.newChannel(outputStream);
			outputChannel.write(ByteBuffer.wrap(bytes));
			outputStream.flush();
		} catch (ClosedByInterruptException | UncheckedIOException e) {
			// An interrupt, direct or wrapped, is reported as InterruptedException; any other
			// failure passes through unchanged.
			if (e instanceof ClosedByInterruptException || e.getCause() instanceof ClosedByInterruptException) {
				throw new InterruptedException();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Stops at the first empty line, which is consumed but not returned, or at end of stream.
	 * Either can give an empty list.
	 */
	public static List<String> readLinesUntilEmptyLine(Process process) throws IOException, InterruptedException {
		String line = readLine(process);
		List<String> lines = new ArrayList<>();
		while (line != null && !line.isEmpty()) {
			lines.add(line);
			line = readLine(process);
		}
		return lines;
	}

	public static String readLine(Process process) throws IOException, InterruptedException {
		try {
			return process.getBufferedReader().readLine();
		} catch (ClosedByInterruptException | UncheckedIOException e) {
			if (e instanceof ClosedByInterruptException || e.getCause() instanceof ClosedByInterruptException) {
				throw new InterruptedException();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Returns at once; the termination, including its wait of up to ten seconds, runs on a new
	 * thread.
	 */
	public static void stop(Process process) {
		// Close streams and request a terminate
		// Return without waiting for process to stop
		Task.newInstance(() -> stopAndWait(process)).runInNewThread();
	}

	/**
	 * Waits up to ten seconds after the polite request, then forces termination in any case.
	 * Failures are only printed, so this never throws.
	 */
	public static void stopAndWait(Process process) {
		try {
			// Close streams and request a terminate
			process.destroy();
			// Wait to see if it can self terminate
			process.waitFor(10, TimeUnit.SECONDS);
			// Didn't self terminate, so kill the process
			process.destroyForcibly();
		} catch(Throwable e) {
			e.printStackTrace();
        } 
	}

	/**
	 * Standard input is written and closed before standard output is read, so a process reading to
	 * end of input can finish. All output is read before waiting, so a full output pipe cannot
	 * stall the wait.
	 */
	private static String runProcess(byte[] input, Process process) throws NonZeroExitCodeException, IOException, InterruptedException {
		try {

			// Streaming input to stdin
			// Opening try-with-resources block to ensure input stream is closed when done:
			try (
					final WritableByteChannel outputChannel = Channels.newChannel(process.getOutputStream());
					OutputStream outputStream = Channels.newOutputStream(outputChannel);
			) {
				outputStream.write(input);
			}

			// Streaming stdout, then waiting for process to finish
			final String output = process.getBufferedReader().lines().collect(Collectors.joining("\n"));
			final int exitCode = process.waitFor();

			// Finish with result if output shows success, or throw command exception with captured output
			if (exitCode != 0) {
				// A non-zero exit still carries the whole captured output in the exception.
				throw new NonZeroExitCodeException(exitCode, output);
			}
			return output;
		} catch (ClosedByInterruptException | UncheckedIOException e) {
			if (e instanceof ClosedByInterruptException || e.getCause() instanceof ClosedByInterruptException) {
				throw new InterruptedException();
			} else {
				throw e;
			}
		} finally {
			// Runs after success too, without delaying the return, since stop does not wait.
			stop(process);
		}
	}
}
