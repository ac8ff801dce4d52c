/*
 * Checks the workspace WebView after pairing. It covers the page's content, the rename and home
 * messages posted to it, its WebViewClient's request filter, the archived page with and without a
 * connection, and how back uses the page's history.
 */
package io.github.dorvero.cage.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest extends CageTest {
    @Test
    public void pageListsRenamesAndGoesHome() throws Exception {
        pair(computer);
        String web = run("web");
        assertShows(web, "地址: " + phone.workspace().getUrl(), "电脑 1", "id=\"devices\"",
                "id=\"rename\"", "cage://home", "id=\"sessions\"");
        run("post {\"action\":\"name\",\"name\":\"书房\"}");
        assertShows(run("web"), "书房");
        // An empty name and a 121-character name both leave the name 书房 in place.
        run("post {\"action\":\"name\",\"name\":\"\"}", "post {\"action\":\"name\",\"name\":\""
                + "长".repeat(121) + "\"}");
        assertShows(run("web"), "书房");
        assertShows(run("post {\"action\":\"home\"}"), "<连接电脑>");
    }

    @Test
    public void requestsOffTheLaunchOriginAreForbidden() throws Exception {
        pair(computer);
        WebView view = phone.workspace();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // shouldInterceptRequest answers a foreign origin with a 403 response of its own.
        assertEquals(403, client.shouldInterceptRequest(view, request(
                "https://example.com/")).getStatusCode());
        // A null result lets the WebView load the launch URL itself.
        assertNull(client.shouldInterceptRequest(view, request(view.getUrl())));
    }

    @Test
    public void archivedSessionsOpenWithOrWithoutAConnection() throws Exception {
        pair(computer);
        run("post {\"action\":\"home\"}", "tap 设置", "tap 已归档会话");
        assertShows(run("web"), "cage-open-archives");
        disconnect();
        run("tap 设置", "tap 已归档会话");
        String url = phone.workspace().getUrl();
        assertShows(url, "?page=archived");
        // Dropping the query from the archived URL and appending sessions fetches the JSON written
        // by CageTest.computer(), which is still served after disconnecting.
        try (InputStream input = new URL(url.replaceAll("\\?.*", "") + "sessions").openStream()) {
            assertShows(new String(input.readAllBytes(), StandardCharsets.UTF_8),
                    "\"旧稿\",\"archived\":true");
        }
    }

    @Test
    public void backLeavesThePageHistoryFirst() throws Exception {
        pair(computer);
        // The page's own link to its archived sessions, as the web view records it.
        String launch = phone.workspace().getUrl();
        // Two history entries let the web view go back once.
        shadowOf(phone.workspace()).pushEntryToHistory(launch);
        shadowOf(phone.workspace()).pushEntryToHistory(launch + "?page=archived");
        run("back");
        // The first back goes back in the page instead of leaving the workspace. The second, with
        // no history left, returns home.
        assertEquals(1, shadowOf(phone.workspace()).getGoBackInvocations());
        assertFalse(run("screen").contains("<连接电脑>"));
        assertShows(run("back"), "<连接电脑>");
    }

    /**
     * A minimal main-frame GET with no headers, enough for shouldInterceptRequest to read its URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
