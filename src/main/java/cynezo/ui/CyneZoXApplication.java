/*
 * Starts the JavaFX application and builds its window. start first runs the migration and then
 * loads the corpora. Only if both succeed does it load the collocation measures, begin loading
 * spaCy, and set up the stage, the scene and the first screen. It then hides the splash screen,
 * shows the stage and asks about unloaded corpora. The static stage, scene and hostServices are
 * set once in start and read by the rest of the program through the static accessors, so they are
 * null until start has run.
 */
package cynezo.ui;

import com.install4j.api.launcher.SplashScreen;
import com.sun.javafx.webkit.WebConsoleListener;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import cynezo.corpus.CorporaManager;
import cynezo.migration.FullMigration;
import cynezo.statisticalmeasures.CollocationMeasureLoader;
import cynezo.ui.sceneroot.SceneRootView;
import cynezo.ui.sceneroot.main.MainView;
import cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy.SpacyManager;
import cynezo.ui.sceneroot.welcomescreen.WelcomeScreenView;
import cynezo.ui.util.ControlledFxml;
import cynezo.ui.util.i18n.I18n;
import cynezo.util.concurrent.ThreadUtil;

public class CyneZoXApplication extends Application {

    /**
     * Assigned only in start, so getStage, getScene and openInWebBrowser depend on start having
     * run first.
     */
    private static Stage stage;
    private static KeyTrackingScene scene;
    private static HostServices hostServices;

    public static void main(String[] args) {
        launch(args);
    }

    public static Stage getStage() {
        return stage;
    }

    public static KeyTrackingScene getScene() {
        return scene;
    }

    public static void openInWebBrowser(String url) {
        hostServices.showDocument(url);
    }

    /**
     * Set in start before either path can reach goToMainScreen, which replaces this view's
     * contents.
     */
    private SceneRootView sceneRootView;

    @Override
    public void start(Stage primaryStage) throws IOException {
        stage = primaryStage;
        hostServices = getHostServices();

        // The && short-circuits, so the corpora are not loaded if migration returns false. If
        // either call returns false, start returns without showing any window.
        if (FullMigration.migrateIfNecessary() && CorporaManager.load()) {
            CollocationMeasureLoader.load();
            // Runs on its own thread so the window does not wait for spaCy to finish loading.
            ThreadUtil.runInNewThread(SpacyManager::load);

            setWebConsoleListener();

            // A binding rather than a fixed title, so the title follows whatever value the message
            // property takes.
            stage.titleProperty().bind(I18n.getMessageProperty("primaryStage.title", "6.0.2"));

            stage.getIcons().setAll(
                    new Image(CyneZoXApplication.class.getResourceAsStream("/images/app-icon-8.png")),
                    new Image(CyneZoXApplication.class.getResourceAsStream("/images/app-icon-16.png")),
                    new Image(CyneZoXApplication.class.getResourceAsStream("/images/app-icon-32.png")),
                    new Image(CyneZoXApplication.class.getResourceAsStream("/images/app-icon-64.png")),
                    new Image(CyneZoXApplication.class.getResourceAsStream("/images/app-icon-128.png"))
            );
            stage.setWidth(900);
            stage.setHeight(600);

            // stage.show() should be called after the scene is set.
            ControlledFxml<SceneRootView, Parent> sceneRoot = new ControlledFxml<>(SceneRootView.class, "SceneRoot.fxml");
            // Must come before reading the controller and before goToMainScreen, which needs
            // sceneRootView to be assigned.
            setScene(sceneRoot.getRoot());
            sceneRootView = sceneRoot.getController();

            // With no corpora, the welcome screen is shown, and its callback switches to the main
            // screen later. Otherwise the main screen is shown at once.
            if (CorporaManager.getCorpora().isEmpty()) {
                ControlledFxml<WelcomeScreenView, Parent> welcomeScreen = new ControlledFxml<>(
                        WelcomeScreenView.class,
                        "WelcomeScreen.fxml"
                );
                WelcomeScreenView welcomeScreenView = welcomeScreen.getController();
                welcomeScreenView.setUp(() -> {
                    try {
                        goToMainScreen();
                    } catch (IOException e) {
                        // The callback cannot throw the checked IOException, so it is rethrown
                        // unchecked.
                        throw new UncheckedIOException(e);
                    }
                });
                sceneRootView.setContents(welcomeScreen.getRoot());
            } else {
                goToMainScreen();
            }

            // Hiding the splash screen can fail if there is no splash screen or no i4jruntime.jar file relative to the CyneZoX.jar file.
            try {
                // The catch takes Throwable rather than Exception so that errors raised when the
                // install4j runtime classes cannot be found are caught too.
                SplashScreen.hide();
            } catch (Throwable e) {
                System.err.println("Failed to close the splash screen. " +
                        "This could be because there is no splash screen or you don't have a .install4j/i4jruntime.jar file relative to the CyneZoX.jar file.");
                e.printStackTrace();
            }

            stage.show();

            // Called after show, so the main window is already on screen when the user is asked.
            CorporaManager.askUserAboutUnloadedCorpora();
        }
    }

    private void setWebConsoleListener() {
        // Every WebView console message goes to standard output, prefixed with its source and
        // line.
        WebConsoleListener.setDefaultListener((webView, message, lineNumber, sourceId) -> {
            System.out.println("WebView: [" + sourceId + ":" + lineNumber + "] " + message);
        });
    }

    private void goToMainScreen() throws IOException {
        ControlledFxml<MainView, Parent> mainScreen = new ControlledFxml<>(MainView.class, "Main.fxml");
        sceneRootView.setContents(mainScreen.getRoot());
    }

    private void setScene(Parent root) {
        // Each call makes a new scene and replaces the static one. The theme sheet is added before
        // the specifics sheet, so for equally specific rules the specifics sheet wins.
        scene = new KeyTrackingScene(root);
        scene.getStylesheets().addAll(Styles.THEME_STYLESHEET, Styles.SPECIFICS_STYLESHEET);
        stage.setScene(scene);
    }
}
