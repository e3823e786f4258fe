// Stand-in for FXTaskbarProgressBar's com.nativejavafx.taskbar.TaskbarProgressbar: shows nothing (there is no Windows taskbar here).
package com.nativejavafx.taskbar;

public class TaskbarProgressbar {

    public enum Type {
        NORMAL
    }

    public void showIndeterminateProgress() {
    }

    public void showCustomProgress(double progress, Type type) {
    }
}
