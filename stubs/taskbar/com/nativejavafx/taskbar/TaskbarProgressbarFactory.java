// Stand-in for FXTaskbarProgressBar's com.nativejavafx.taskbar.TaskbarProgressbarFactory: gives a taskbar progress bar that shows nothing.
package com.nativejavafx.taskbar;

import javafx.stage.Stage;

public class TaskbarProgressbarFactory {

    public static TaskbarProgressbar getTaskbarProgressbar(Stage stage) {
        return new TaskbarProgressbar();
    }
}
