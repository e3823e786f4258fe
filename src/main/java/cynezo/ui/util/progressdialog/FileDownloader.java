package cynezo.ui.util.progressdialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.function.Consumer;

import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.HandledException;
import cynezo.util.StatisticsFormatter;

/**
 * Downloads one URL to a file, resuming with HTTP Range requests after I/O failures, and reports
 * progress through the task's dialog. On any failure or cancellation the partial file is deleted.
 */
public class FileDownloader {
	
	/**
	 * The number of milliseconds to spend trying to read data from a connection
	 * before timing out (i.e. abandoning that connection).
	 *
	 * The default JVM behaviour is never to timeout.
	 */
	private static final int READ_TIMEOUT_MILLIS = 10000;
	
	/**
	 * After an IOException has pre-empted download; the minimum number of
	 * milliseconds to wait before attempting to resume the download.
	 */
	private static final int CONNECTION_RETRY_PERIOD_MILLIS = 5000;
	
	private final ProgressDialogTask<?> progressDialogTask;
	private final String statusPrefix;
	
	/**
	 * Creates an object which downloads a file using information about the
	 * downloading application obtained from a given task.
	 * @param progressDialogTask task that handles downloading
	 * @param statusPrefix a formatted string prefix for the progress
	 *                     dialog's status text, with space to insert a
	 *                     formatted download status to the right. Typically
	 *                     this might be translated text that describes the
	 *                     file being downloaded, e.g. "Downloading corpus
	 *                     HOWEST... " appended with "145KB/155KB" to produce
	 *                     "Downloading corpus HOWEST... 145KB/155KB".
	 */
	public FileDownloader(ProgressDialogTask<?> progressDialogTask,
			String statusPrefix) {
		this.progressDialogTask = progressDialogTask;
		this.statusPrefix = statusPrefix;
	}
	
	public void download(URL fileUrl, File downloadDestination)
			throws HandledException {
		progressDialogTask.updateStatusLabel(
				I18n.getMessage("download.requestingFileSize"));
		// The size must be known first: the download loop ends when the file reaches it, and the
		// progress fraction divides by it.
		long downloadSizeInBytes = getDownloadSize(fileUrl);
		download(fileUrl, downloadDestination, downloadSizeInBytes);
	}
	
	private long getDownloadSize(URL url) throws HandledException {
		try {
			return requestDownloadSize(url);
		} catch (IOException | NoSuchAlgorithmException e) {
			// The user is shown the error here. The HandledException tells callers that no further
			// message is needed.
			Alerter.showErrorAndWait(
					I18n.getMessageProperty(
							"download.couldNotGetFileSize", url),
					e);
			throw new HandledException(e);
		}
	}
	
	/**
	 * Makes a <code>HEAD</code> request for a file and checks the size returned
	 * by the server. If that size is unknown or 0, throw an
	 * <code>IOException</code>.
	 */
	private long requestDownloadSize(URL url)
			throws IOException, HandledException, NoSuchAlgorithmException {
		if (progressDialogTask.isCancelled()) {
			throw new HandledException(new InterruptedException());
		}
		// The cast only holds for URLs whose connection is an HttpURLConnection, such as http and
		// https.
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod("HEAD");
        long downloadSizeInBytes = connection.getContentLengthLong();
        // getContentLengthLong returns -1 when the server sends no length.
        if (downloadSizeInBytes < 0) {
        	throw new IOException("File size came back unknown.");
        } else if (downloadSizeInBytes == 0) {
        	throw new IOException("File size came back as 0.");
        }
        return connection.getContentLengthLong();
	}
	
	private void download(URL url, File downloadDestination,
			long downloadSizeInBytes) throws HandledException {
		try {
			long bytesDownloaded = 0;
			// The file length on disk, not a running counter, decides where each attempt resumes
			// and when the loop ends.
			while (bytesDownloaded < downloadSizeInBytes) {
				try {
					resumeDownloadUntilConnectionLost(bytesDownloaded, url,
							downloadDestination, downloadSizeInBytes);
				} catch (ClosedByInterruptException e) {
					// Downloading thread has been interrupted, e.g. by the user
					// cancelling. We should abort immediately.
					progressDialogTask.throwInterruptedExceptionIfCancelled();
					// When cancelled, the previous call throws InterruptedException instead.
					// Either way the outer handler deletes the partial file.
					throw e;
				} catch (IOException e) {
					// Just fall through and try to resume download once more.
					e.printStackTrace();
				}
				progressDialogTask.throwInterruptedExceptionIfCancelled();
				// Measured after every attempt, so bytes written before a connection loss are kept
				// and skipped on the next attempt.
				bytesDownloaded = downloadDestination.length();
				if (bytesDownloaded < downloadSizeInBytes) {
					progressDialogTask.updateStatusLabel(
							I18n.getMessage("download.tryingToResume"));
					sleepBeforeConnectionRetry();
				}
			}
		} catch (ClosedByInterruptException | InterruptedException e) {
			// Cancellation by the user shows no error, but the partial file is deleted in both
			// cases.
			if (!progressDialogTask.isCancelled()) {
				Alerter.showErrorAndWait(
						I18n.getMessageProperty("download.interrupted", url),
						e);
			}
			deletePartialDownloadIfExists(downloadDestination);
			throw new HandledException(e);
		} catch (Throwable e) {
			deletePartialDownloadIfExists(downloadDestination);
			throw e;
		}
	}
	
	/**
	 * Downloads the file from the given byte offset onwards, until the
	 * download completes or the connection is lost.
	 */
	private void resumeDownloadUntilConnectionLost(long bytesToSkip, URL url,
			File downloadDestination, long downloadSizeInBytes)
				throws IOException, InterruptedException {
		progressDialogTask.throwInterruptedExceptionIfCancelled();
		URLConnection connection = url.openConnection();
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        // For example, 1000 bytes already on disk sends "Range: bytes=1000-".
        if (bytesToSkip > 0) {
        	connection.setRequestProperty("Range", "bytes=" + bytesToSkip + "-");
        }
        // Reading the response code connects. Anything other than 206 means the range was not
        // honoured, so the file is rewritten from offset 0 in non-append mode.
        if (bytesToSkip > 0 && connection instanceof HttpURLConnection
        		&& ((HttpURLConnection)connection).getResponseCode()
        				!= HttpURLConnection.HTTP_PARTIAL) {
        	// Server sent the whole file rather than the requested range, so
        	// start again from the beginning.
        	bytesToSkip = 0;
        }
        try (InputStream connectionInputStream = connection.getInputStream();
        		ReadableByteChannel basicChannel =
        								Channels.newChannel(connectionInputStream);
        		ReportingReadableByteChannel reportingChannel =
        				new ReportingReadableByteChannel(basicChannel,
        						createDownloadProgressUpdater(bytesToSkip,
        								downloadSizeInBytes));
        		FileOutputStream fileOutputStream =
        				new FileOutputStream(downloadDestination,
        						bytesToSkip > 0);) {
        	// Writing starts at bytesToSkip, which equals the current file length. Long.MAX_VALUE
        	// lets the transfer run until the stream ends.
        	fileOutputStream.getChannel().transferFrom(reportingChannel,
        			bytesToSkip, Long.MAX_VALUE);
        }
	}
	
	/**
	 * Counting starts from the bytes already on disk, so a resumed download shows the overall
	 * total, not just this attempt.
	 */
	private Consumer<Integer> createDownloadProgressUpdater(
			long bytesDownloadedPreviously, long downloadSizeInBytes) {
		return new Consumer<>() {
			private long totalBytesRead = bytesDownloadedPreviously;

			@Override
			public void accept(Integer bytesJustRead) {
				totalBytesRead += bytesJustRead;
				progressDialogTask.updateStatusLabel(statusPrefix +
						I18n.getMessage("download.byteProgress",
								StatisticsFormatter.abbreviateByteCount(totalBytesRead),
								StatisticsFormatter.abbreviateByteCount(downloadSizeInBytes)));
				// Adding 0D forces floating-point division: 500 of 1000 bytes gives 0.5, not 0.
				progressDialogTask.updateProgressBar(
						(totalBytesRead + 0D) / downloadSizeInBytes);
			}
		};
	}
	
	private void sleepBeforeConnectionRetry() throws InterruptedException {
		progressDialogTask.throwInterruptedExceptionIfCancelled();
		Thread.sleep(CONNECTION_RETRY_PERIOD_MILLIS);
	}
	
	/**
	 * A deletion failure is shown rather than thrown, so the exception that triggered the cleanup
	 * is the one that propagates.
	 */
	private void deletePartialDownloadIfExists(File file) {
		try {
			if (file.isFile()) {
				progressDialogTask.updateStatusLabel(
						I18n.getMessage("download.deleting"));
				// -1 switches the bar to indeterminate while deleting.
				progressDialogTask.updateProgressBar(-1);
				Files.delete(file.toPath());
			}
		} catch (IOException e) {
			Alerter.showErrorAndWait(I18n.getMessageProperty(
					"download.deletionError", file.getAbsolutePath()), e);
		}
	}
}
