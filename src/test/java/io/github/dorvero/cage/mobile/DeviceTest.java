/*
 * Covers the phone's own key, host pinning, importing connection and invitation files, and QR
 * pairing. The Computer from CageTest supplies pins, codes and files, and Device's keystore and
 * camera shadows act for the phone.
 */
package io.github.dorvero.cage.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends CageTest {
    @Test
    public void deviceKeyIsReusedAndItsFingerprintCopied() throws Exception {
        String fingerprint = phoneFingerprint();
        assertShows(run("tap 复制手机指纹"), "手机指纹已复制，请在电脑上核对并信任。");
        // The clipboard holds exactly the fingerprint shown on the settings page, sha256: prefix
        // included.
        assertEquals(fingerprint, run("clipboard"));
        run("restart");
        // Device.KEYS is static, so the restart keeps the device key and with it the fingerprint.
        assertEquals(fingerprint, phoneFingerprint());
    }

    @Test
    public void hostIsSavedOnlyWhenCheckedAndWellFormed() throws Exception {
        run("tap 设置", "tap 主机与指纹", "type sha256:… " + computer.pin);
        assertShows(run("tap 保存已核对的主机"), "请先在电脑上核对指纹。");
        // A real pin is sha256: plus 44 base64 characters, so sha256:abc is malformed even with
        // the box ticked.
        run("type sha256:… sha256:abc", "tap 我已与电脑上独立显示的指纹核对");
        assertShows(run("tap 保存已核对的主机"), "中继地址或电脑指纹格式无效。");
        run("type sha256:… " + computer.pin, "tap 我已与电脑上独立显示的指纹核对",
                "tap 保存已核对的主机");
        assertShows(run("restart", "tap 设置", "tap 主机与指纹"), computer.pin, "<忘记主机>");
        run("tap 忘记主机");
        String forgotten = run("tap 忘记主机");
        assertShows(forgotten, "已忘记主机。");
        assertFalse(forgotten.contains("<忘记主机>"));
    }

    @Test
    public void importedConnectionFileReconnects() throws Exception {
        // connection() writes a lookup token for the phone trusted last and throws if none is, so
        // the trust comes first.
        computer.trust(phoneFingerprint());
        File connection = file("connection.json");
        computer.connection(connection);
        assertShows(run("tap 导入连接文件", "pick " + connection), computer.pin,
                "请与电脑独立显示的指纹核对，再保存主机。");
        run("tap 我已与电脑上独立显示的指纹核对", "tap 保存已核对的主机");
        // The saved lookup token maps to a trusted fingerprint, which /session requires.
        assertShows(run("tap 重新连接"), WORKSPACE);
    }

    @Test
    public void expiredAndOversizeFilesAreRefused() throws Exception {
        File invitation = file("invitation.json");
        computer.invite(invitation, -5);
        assertShows(run("tap 设置", "tap 主机与指纹", "tap 导入连接文件", "pick " + invitation),
                "文件无效或临时邀请已过期，请重新导入。");
        computer.invite(invitation, 60);
        String valid = Files.readString(invitation.toPath());
        // Leading spaces are JSON whitespace and every character of the file is ASCII, so this
        // pads it to exactly 4096 bytes. For example, a 180-character file gets 3916 spaces.
        Files.writeString(invitation.toPath(), " ".repeat(4096 - valid.length()) + valid);
        assertShows(run("tap 导入连接文件", "pick " + invitation), "已导入本次临时邀请。");
        // One byte more is refused.
        Files.writeString(invitation.toPath(), " ".repeat(4097 - valid.length()) + valid);
        assertShows(run("tap 导入连接文件", "pick " + invitation),
                "文件无效或临时邀请已过期，请重新导入。");
    }

    @Test
    public void pairByQrCode() throws Exception {
        run("tap 连接电脑", "tap 扫码连接", "camera allow");
        assertShows(run("scan hello"), "请扫描 Cage 配对二维码");
        assertShows(run("scan " + computer.code()), WORKSPACE);
    }

    @Test
    public void rotatingDuringTheCameraPromptKeepsTheScanner() throws Exception {
        assertShows(run("tap 连接电脑", "tap 扫码连接", "rotate", "camera allow"),
                "扫描电脑二维码");
        assertShows(run("scan " + computer.code()), WORKSPACE);
    }

    @Test
    public void deniedOrBrokenCameraReturnsToThePairSheet() throws Exception {
        assertShows(run("tap 连接电脑", "tap 扫码连接", "camera deny"), "相机权限未开启。",
                "<使用配对码>");
        assertShows(run("camera allow", "camera broken", "tap 扫码连接"), "无法打开相机",
                "<使用配对码>");
    }
}
