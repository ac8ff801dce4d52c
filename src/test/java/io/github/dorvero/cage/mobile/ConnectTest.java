/*
 * Drives pairing and reconnection through the phone's screens against the Computer from CageTest,
 * checking both the screens and what Computer.devices() records. Computer.answer consumes codes
 * and room invitations and checks lookup tokens, so the tests reuse them to reach the refusals.
 */
package io.github.dorvero.cage.mobile;

import static org.junit.Assert.assertFalse;

import computer.Computer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends CageTest {
    @Test
    public void pairByCodeOpensTheWorkspace() throws Exception {
        assertShows(pair(computer), "(工作台 " + phone.workspace().getUrl() + ")");
    }

    @Test
    public void emptyUsedAndWrongCodesAreRefused() throws Exception {
        assertShows(run("tap 连接电脑", "tap 使用配对码", "tap 连接电脑"), "请粘贴配对码。");
        String code = computer.code();
        // Using the code once makes Computer.answer remove it from codes, so typing the same code
        // again below finds no expiry and is refused.
        run("type 一次性配对码 " + code, "tap 连接电脑", "post {\"action\":\"home\"}");
        assertShows(run("tap 连接电脑", "tap 使用配对码", "type 一次性配对码 " + code,
                "tap 连接电脑"), "配对未完成。");
        // Inserting x after the prefix turns the secret into one that code() never stored.
        assertShows(run("type 一次性配对码 " + code.replace("CAGE1:", "CAGE1:x"),
                "tap 连接电脑"), "配对未完成。");
    }

    @Test
    public void reconnectAfterRestartReportsThePhone() throws Exception {
        pair(computer);
        assertShows(run("restart", "tap 连接电脑", "tap 重新连接已配对电脑"), WORKSPACE);
        // devices() shows the name from the phone's /report request, which here contains
        // robolectric.
        assertShows(computer.devices(), "robolectric");
    }

    @Test
    public void reconnectRefusesAStoppedOrWrongComputer() throws Exception {
        pair(computer);
        computer.stop();
        assertShows(run("restart", "tap 连接电脑", "tap 重新连接已配对电脑"), "连接未完成。");
        // Another key behind the same relay is not the saved computer.
        computer = new Computer(computer.port, file("other.key"), file("none.json"));
        // The new computer's lookup table is empty, so the saved lookup token is unknown to it as
        // well.
        assertShows(run("tap 连接电脑", "tap 重新连接已配对电脑"), "连接未完成。");
    }

    @Test
    public void invitationOpensOnceAndExpires() throws Exception {
        pair(computer);
        File invitation = file("invitation.json");
        computer.invite(invitation, 60);
        assertShows(disconnectAndImport(invitation), "已导入本次临时邀请。");
        assertShows(run("tap 连接工作台"), WORKSPACE);
        disconnectAndImport(invitation);
        // Computer.answer removes the room on its first use, so the same invitation fails the
        // second time.
        assertShows(run("tap 连接工作台"), "连接未完成。请核对双方指纹与网络，再导入新邀请。");
        computer.invite(invitation, 1);
        run("tap 导入连接文件", "pick " + invitation);
        // invite truncates the expiry to whole seconds, so a one-second invitation lasts under a
        // second. For example, one made at 10.7 s expires at 11 s, and 1.5 s of waiting passes
        // that for certain.
        Thread.sleep(1500);
        assertShows(run("tap 连接工作台"), "临时邀请已过期，请重新连接或导入新邀请。");
    }

    private String disconnectAndImport(File invitation) throws Exception {
        disconnect();
        return run("tap 设置", "tap 主机与指纹", "tap 导入连接文件", "pick " + invitation);
    }

    @Test
    public void severalComputersAreListedEnteredAndDisconnected() throws Exception {
        pair(computer);
        Computer second = computer();
        try {
            // The second computer's address becomes the self-hosted relay, so pair(second) goes to
            // it.
            run("post {\"action\":\"home\"}", "tap 设置", "tap 中继设置", "tap 使用自建中继",
                    "type 自建 VPS 的 HTTPS 地址 " + second.relay(), "tap 保存中继设置", "back",
                    "back");
            pair(second);
            assertShows(run("post {\"action\":\"home\"}", "tap 连接电脑"), "已连接的设备",
                    "电脑 1  ·  进入", "电脑 2  ·  进入");
            assertShows(run("tap 电脑 1  ·  进入"), WORKSPACE);
            run("post {\"action\":\"home\"}", "tap 连接电脑", "hold 电脑 2  ·  进入");
            assertShows(run("tap 取消连接"), "电脑 1  ·  进入");
            assertFalse(second.devices().contains("session "));
            assertShows(computer.devices(), "session ");
        } finally {
            second.stop();
        }
    }

    @Test
    public void phoneFingerprintIsTheOneTheComputerTrusts() throws Exception {
        pair(computer);
        run("post {\"action\":\"home\"}");
        assertShows(computer.devices(), "trusted " + phoneFingerprint());
    }
}
