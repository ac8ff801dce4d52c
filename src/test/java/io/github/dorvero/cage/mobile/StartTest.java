/*
 * Checks the home screen, the theme menu, relay settings and back/rotate navigation, using restart
 * to show which choices persist.
 */
package io.github.dorvero.cage.mobile;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends CageTest {
    @Test
    public void homeShowsMarkPairAndSettings() throws Exception {
        assertShows(run("screen"), "<设置>", "Cage", "<连接电脑>");
    }

    @Test
    public void themeChoiceIsTickedAndKept() throws Exception {
        assertShows(run("tap 设置", "tap 主题   ·   跟随系统   ▾"), "<✓   跟随系统>", "<深色>");
        run("tap 深色");
        assertShows(run("restart", "tap 设置"), "主题   ·   深色   ▾");
    }

    @Test
    public void relaySettingsSaveRefuseAndReset() throws Exception {
        run("tap 设置", "tap 中继设置", "tap 使用自建中继");
        // An http address is refused, and only the https one below saves.
        assertShows(run("type 自建 VPS 的 HTTPS 地址 http://relay.example", "tap 保存中继设置"),
                "请填写有效的 HTTPS 地址。");
        assertShows(run("type 自建 VPS 的 HTTPS 地址 https://relay.example", "tap 保存中继设置"),
                "中继设置已保存。");
        assertShows(run("back", "tap 中继设置"), "https://relay.example");
        // Unticking the self-hosted relay and saving clears the address too, as the screen after
        // restart shows.
        run("tap 使用自建中继", "tap 保存中继设置", "restart", "tap 设置", "tap 中继设置");
        assertShows(run("screen"), "[ ] 使用自建中继");
        assertFalse(run("screen").contains("relay.example"));
    }

    @Test
    public void backAndRotateKeepTheOpenPage() throws Exception {
        // Rotating keeps the relay page open, and each back then returns one page at a time.
        assertShows(run("tap 设置", "tap 中继设置", "rotate"), "<保存中继设置>");
        assertShows(run("back"), "<已归档会话>");
        assertShows(run("tap 主机与指纹", "back"), "<中继设置>");
        assertShows(run("back"), "<连接电脑>");
        assertShows(run("tap 连接电脑", "tap 使用配对码", "back"), "<扫码连接>");
    }
}
