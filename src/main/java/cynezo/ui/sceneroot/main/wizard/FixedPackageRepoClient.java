package cynezo.ui.sceneroot.main.wizard;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.renjin.packaging.ResolvedDependency;

/**
 * Asks the Renjin package repository which artifact provides each R package. Unlike Renjin's own client, it uses
 * https, as the repository no longer answers plain http.
 */
public class FixedPackageRepoClient {
    private static final String RESOLVE_URL = "https://packages.renjin.org/resolve?";

    /**
     * @return The resolved packages, by package name. Packages the repository doesn't know are left out.
     */
    public Map<String, ResolvedDependency> resolve(List<String> packageNames) throws IOException {
        // Each name is URL-encoded and sent as its own p parameter, e.g. ["a b", "c"] gives
        // "p=a+b&p=c".
        String query = packageNames.stream()
                .map(packageName -> "p=" + URLEncoder.encode(packageName, StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        Map<String, ResolvedDependency> resolution = new HashMap<>();
        // The answer is read as a JSON array of objects. Missing fields read as empty strings, and
        // a repeated name keeps its last entry.
        for (JsonNode dependency : new ObjectMapper().readTree(new URL(RESOLVE_URL + query))) {
            String name = dependency.path("name").asText();
            resolution.put(name, new ResolvedDependency(dependency.path("groupId").asText(), name));
        }
        return resolution;
    }
}
