/*
 * Deletes a collection of files and directories one by one as a progress-dialog task, with the
 * status label and progress bar updated per entry. Failures are collected rather than stopping the
 * loop. On completion or cancellation, the dialog closes and an alert shows either success or the
 * failed paths.
 */
package cynezo.corpus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.stage.Modality;

import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.i18n.InternationalString;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.DirectoryUtil;

public class DeleteFilesTask extends ProgressDialogTask<Boolean>
{
	private final Collection<File> files;
	private final List<File> undeletableFiles = new ArrayList<>();

	public DeleteFilesTask(String heading,
						   Collection<File> files)
	{
		this(heading, files, Modality.APPLICATION_MODAL);
	}

	public DeleteFilesTask(String heading,
						   Collection<File> files,
						   Modality modality)
	{
		super(heading, null, modality);
		this.files = files;
	}

	@Override
	protected Boolean execute()
	{
		try
		{
			int i = 0;
			for(File file : files)
			{
				throwInterruptedExceptionIfCancelled();
				// A name longer than 40 characters is cut to 39 characters plus an ellipsis, which
				// keeps the label at 40 characters.
				String croppedFileName = (file.getName().length() > 40) ?
						(file.getName().substring(0, 39) + '\u2026')
						:
						file.getName();
				updateStatusLabel(I18n.getMessage("deleteFilesTask.progress", i + 1, files.size(), croppedFileName));
				// Progress is set before each deletion, so it runs from 0 up to (n-1)/n inside the
				// loop.
				updateProgressBar((double)i / files.size());
				try
				{
					if(file.isDirectory())
					{
						DirectoryUtil.deleteDir(file);
					}
					else
					{
						Files.delete(file.toPath());
					}
				}
				catch(Throwable e)
				{
					// Catching every Throwable lets one failed deletion be recorded while the
					// remaining entries are still tried.
					e.printStackTrace();
					undeletableFiles.add(file);
				}

				i++;
			}
		}
		catch(InterruptedException e)
		{
			assert isCancelled();
		}

		closeDialog();

		if(undeletableFiles.isEmpty())
		{
			Alerter.showAndWait(Alert.AlertType.INFORMATION, new InternationalString("deleteFilesTask.completed"));
		}
		else
		{
			Alerter.showAndWait(Alert.AlertType.WARNING, new InternationalString("deleteFilesTask.filesSkipped", undeletableFiles.stream().map(File::getAbsolutePath).collect(Collectors.joining("\n"))));
		}

		// The result is true whether or not every file was deleted, so failures appear only in the
		// warning alert.
		return true;
	}
}
