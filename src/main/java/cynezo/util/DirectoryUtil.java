/*
 * Moves and deletes directories, calling IndexSearcher.closeAll on the directory before its files
 * are touched; one variant reports failure in an alert.
 */
package cynezo.util;

import java.io.File;
import java.io.IOException;

import javafx.scene.control.Alert;

import cynezo.ir.search.indexsearch.IndexSearcher;
import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.util.IOUtils;

public class DirectoryUtil
{
	/**
	 * On IOException the alert shows the exception type, message and absolute path and waits for
	 * the user; the exception is not rethrown.
	 */
	public static void deleteDirWithErrorAlert(File dir)
	{
		try {
			deleteDir(dir);
		} catch (IOException e) {
			Alerter.showAndWait(Alert.AlertType.ERROR,
				BindingUtil.concatObservably(
					I18n.getMessageProperty("directory.deleteFailed"), "\n\t",
					I18n.getMessageProperty("error.type", e.getClass()), "\n\t",
					I18n.getMessageProperty("error.message", e.getMessage()), "\n\t",
					I18n.getMessageProperty("error.directory", dir.getAbsolutePath())
				)
			);
		}
	}

	public static void moveDir(File dir, File newDir) throws IOException
	{
		IndexSearcher.closeAll(dir);
		FileUtils.moveDirectory(dir, newDir);
	}

	public static void deleteDir(File dir) throws IOException
	{
		IndexSearcher.closeAll(dir);
		// Runs after closeAll, so any failure comes from the removal.
		IOUtils.rm(dir.toPath());
	}
}
