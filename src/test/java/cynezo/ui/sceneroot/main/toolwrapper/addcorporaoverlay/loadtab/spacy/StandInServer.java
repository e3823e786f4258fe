package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import cynezo.Constants;

/**
 * Starts, once per test JVM, the stand-in server for Miniconda's and GitHub's downloads (stubs/spacy/server.py) on a
 * free loopback port, and points the program at it through its settings.
 */
final class StandInServer {
    private static boolean started;

    private StandInServer() {
    }

    static synchronized void start() throws Exception {
        if (!started) {
            // The path is resolved from the installation directory, and stderr is discarded so
            // that nothing has to read it.
            Process server = new ProcessBuilder("python3", new File(Constants.INSTALLATION_DIR, "../../stubs/spacy/server.py").getPath())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Ends the Python process when the test JVM exits, because nothing else stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Blocks until the server writes its first line, which is taken as the port number;
            // the properties are set only after that.
            String url = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine() + "/";
            System.setProperty("cynezo.minicondaUrl", url + "miniconda/");
            System.setProperty("cynezo.githubApiUrl", url);
            started = true;
        }
    }
}
