package io.github.dorvero.cage.mobile;

import static org.junit.Assert.assertTrue;

import computer.Computer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import phone.Phone;

/** Runs the app on the stand-in phone against a computer stand-in on a free port. */
public abstract class CageTest {
    protected static final String WORKSPACE = "(工作台 http://127.0.0.1:";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected Computer computer;
    protected Phone phone;

    @Before
    public void startComputer() throws Exception {
        computer = computer();
        System.setProperty("cage.relay.port", String.valueOf(computer.port));
        phone = new Phone().launch();
    }

    @After
    public void stopComputer() {
        computer.stop();
    }

    protected Computer computer() throws Exception {
        File sessions = folder.newFile();
        Files.writeString(sessions.toPath(), "{\"sessions\":[{\"title\":\"周报\","
                + "\"archived\":false},{\"title\":\"旧稿\",\"archived\":true}]}");
        return new Computer(0, new File(folder.newFolder(), "host.key"), sessions);
    }

    /** Runs the commands and returns the last screen. */
    protected String run(String... commands) throws Exception {
        String screen = "";
        for (String command : commands) screen = phone.run(command);
        return screen;
    }

    protected static void assertShows(String screen, String... texts) {
        for (String text : texts) assertTrue(text + " in:\n" + screen, screen.contains(text));
    }

    /** Pairs by code and returns the workspace screen. */
    protected String pair(Computer with) throws Exception {
        return run("tap 连接电脑", "tap 使用配对码", "type 一次性配对码 " + with.code(), "tap 连接电脑");
    }

    /** Leaves the workspace and disconnects the first computer from the pair sheet. */
    protected void disconnect() throws Exception {
        run("post {\"action\":\"home\"}", "tap 连接电脑", "hold 电脑 1  ·  进入", "tap 取消连接",
                "back");
    }

    /** The phone's fingerprint as 设置 → 主机与指纹 shows it. */
    protected String phoneFingerprint() throws Exception {
        String shown = run("tap 设置", "tap 主机与指纹");
        shown = shown.substring(shown.indexOf("<sha256:") + 1);
        return shown.substring(0, shown.indexOf('>'));
    }

    protected File file(String name) {
        return new File(folder.getRoot(), name);
    }
}
