package cynezo.ui.sceneroot.main.toolwrapper.addcorporaoverlay.loadtab.spacy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javafx.stage.Modality;

import cynezo.ui.util.Alerter;
import cynezo.ui.util.i18n.I18n;
import cynezo.ui.util.progressdialog.ProgressDialogTask;
import cynezo.util.RegexUtil;

/**
 * Gets the models that work with the installed version of spaCy (or PyMUSAS) from the releases of their GitHub
 * repository, where each release is one version of one model with the model's package as an asset. The system
 * property <code>cynezo.githubApiUrl</code> sets another server in place of GitHub's.
 */
public class GetDownloadableModelsTask extends ProgressDialogTask<List<DownloadableSpacyModel>> {

    /**
     * This is read once when the class loads, so setting the property later has no effect. The
     * value must end with a slash because the paths are appended directly.
     */
    private static final String GITHUB_API_URL = System.getProperty("cynezo.githubApiUrl", "https://api.github.com/");
    private static final String SPACY_RELEASES_URL = GITHUB_API_URL + "repos/explosion/spacy-models/releases";
    private static final String PYMUSAS_RELEASES_URL = GITHUB_API_URL + "repos/UCREL/pymusas-models/releases";
    /**
     * The lookbehind keeps only the text between the backticks of the license row in the release
     * body, e.g. "**License** | `MIT`" gives MIT.
     */
    private static final Pattern LICENSE_REGEX = Pattern.compile("(?<=\\*\\*License\\*\\* \\| `)[^`]+");

    private final boolean forPymusas;
    public boolean succeeded = false;

    public GetDownloadableModelsTask(boolean forPymusas) {
        super(I18n.getMessage(forPymusas ? "tagging.semanticTaggers.heading" : "tagging.grammaticalTaggers.heading"),
              "", Modality.APPLICATION_MODAL);
        this.forPymusas = forPymusas;
    }

    @Override
    protected List<DownloadableSpacyModel> execute() {
        updateProgressBar(-1);
        String majorMinorVersion = SpacyManager.getMajorMinorVersion(forPymusas);
        List<DownloadableSpacyModel> models = new ArrayList<>();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Pages of 100 releases are fetched until the first empty page. The cancel check
            // between requests lets the user stop a long listing.
            for (int page = 1; ; page++) {
                throwInterruptedExceptionIfCancelled();
                JsonNode releases = objectMapper.readTree(
                        new URL((forPymusas ? PYMUSAS_RELEASES_URL : SPACY_RELEASES_URL) + "?per_page=100&page=" + page));
                if (releases.isEmpty()) {
                    break;
                }
                for (JsonNode release : releases) {
                    DownloadableSpacyModel model = createModel(release);
                    // Models for other spaCy or PyMUSAS versions are dropped. A null installed
                    // version matches nothing, because parsed models always have a version.
                    if (model != null && Objects.equals(model.majorMinorVersion, majorMinorVersion)) {
                        models.add(model);
                    }
                }
            }
            // This is set only when every page was read. After a cancel or an error the releases
            // gathered so far are still returned, so callers must check this flag.
            succeeded = true;
        } catch (InterruptedException e) {
            // Cancelled by the user
        } catch (Throwable e) {
            Alerter.showErrorAndWait(I18n.getMessageProperty("tagging.failedToGetDownloadableTaggers"), e);
        }
        return models;
    }

    /**
     * @return The model released, or null if the release is a draft or a pre-release or has no package.
     */
    private DownloadableSpacyModel createModel(JsonNode release) {
        JsonNode modelPackage = null;
        for (JsonNode asset : release.path("assets")) {
            // The first asset is a fallback, and any later .whl asset replaces it. With several
            // wheels, the last one wins.
            if (modelPackage == null || asset.path("name").asText().endsWith(".whl")) {
                modelPackage = asset;
            }
        }
        if (release.path("draft").asBoolean() || release.path("prerelease").asBoolean() || modelPackage == null) {
            return null;
        }
        // The tag must have the form name-version with a dotted version. A bad tag or a missing
        // published_at throws, and the catch in execute then ends the whole fetch.
        return new DownloadableSpacyModel(
                release.path("tag_name").asText(),
                RegexUtil.getSoleMatchOrNull(release.path("body").asText(""), LICENSE_REGEX),
                release.path("html_url").asText(),
                modelPackage.path("browser_download_url").asText(),
                Instant.parse(release.path("published_at").asText()),
                modelPackage.path("size").asLong());
    }
}
