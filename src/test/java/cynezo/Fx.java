package cynezo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import cynezo.ui.CyneZoXApplication;

/**
 * Runs the program's JavaFX code for the tests: starts the toolkit once (under Xvfb on a machine with no display),
 * starts the program as its launcher does, runs code on the JavaFX thread and reads and closes the dialogs it shows.
 */
public final class Fx {
    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() throws InterruptedException {
        if (!started) {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.startup(latch::countDown);
            Platform.setImplicitExit(false);
            latch.await();
            started = true;
        }
    }

    /** Starts the program in a new window, as CyneZoXApplication's launch does, and returns its scene. */
    public static Scene startProgram() throws Exception {
        start();
        return call(() -> {
            Stage stage = new Stage();
            new CyneZoXApplication().start(stage);
            return stage.getScene();
        });
    }

    /** Runs the code on the JavaFX thread and returns its result; dialogs it opens stay open (see {@link #dialogs}). */
    public static <T> T call(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    public static void run(Runnable code) throws Exception {
        call(() -> {
            code.run();
            return null;
        });
    }

    /** Clicks the button later, so that a dialog it opens does not hold up the test. */
    public static void click(ButtonBase button) {
        Platform.runLater(button::fire);
    }

    /** Waits until the condition, checked on the JavaFX thread, holds. */
    public static void waitUntil(BooleanSupplier condition, Duration timeout) throws Exception {
        long end = System.nanoTime() + timeout.toNanos();
        while (!call(condition::getAsBoolean)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting; the dialogs open: " + dialogs());
            }
            Thread.sleep(100);
        }
    }

    /** The texts (not the headings) of the open dialogs, which are then closed. */
    public static List<String> dialogs() throws Exception {
        Thread.sleep(300);
        return call(() -> {
            List<String> texts = new ArrayList<>();
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane) {
                    texts.add(pane.getContentText());
                    ((Stage) window).close();
                }
            }
            return texts;
        });
    }

    /** The open dialog that holds a node the selector matches, once there is one. */
    public static DialogPane dialog(String selector) throws Exception {
        waitUntil(() -> dialogWith(pane -> pane.lookup(selector) != null) != null, Duration.ofSeconds(60));
        return call(() -> dialogWith(pane -> pane.lookup(selector) != null));
    }

    public static void press(DialogPane dialog, ButtonType buttonType) throws Exception {
        run(() -> ((Button) dialog.lookupButton(buttonType)).fire());
    }

    /** Waits for a dialog that has the button, clicks the button and returns the dialog's text. */
    public static String answer(ButtonType buttonType, Duration timeout) throws Exception {
        waitUntil(() -> dialogWith(pane -> pane.lookupButton(buttonType) != null) != null, timeout);
        return call(() -> {
            DialogPane pane = dialogWith(candidate -> candidate.lookupButton(buttonType) != null);
            ((ButtonBase) pane.lookupButton(buttonType)).fire();
            return pane.getContentText();
        });
    }

    private static DialogPane dialogWith(Predicate<DialogPane> test) {
        for (Window window : Window.getWindows()) {
            if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane && test.test(pane)) {
                return pane;
            }
        }
        return null;
    }

    /** The first node under the root whose text is the given one. */
    public static <T extends Labeled> T labeled(Node root, Class<T> type, String text) throws Exception {
        return call(() -> root.lookupAll("*").stream().filter(type::isInstance).map(type::cast)
                .filter(node -> text.equals(node.getText())).findFirst().orElseThrow(() -> new AssertionError(text)));
    }
}
