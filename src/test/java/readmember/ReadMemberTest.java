/*
 * Each test starts ReadMember in-process with a fresh id.sys in a temporary directory, pipes card
 * reads to a shell script that serves a serial port path, then checks the branch's tblreadrfid
 * rows and the text of the program's label. The per-test id.sys reuses the shipped database URL
 * and user and sets the password, branch and port. The last test runs the program in a separate
 * JVM without the JDBC driver on its class path.
 */
package readmember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Frame;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

/** Runs ReadMember.main on the stand-in reader's port, against the database that .ci/run prepares. */
public class ReadMemberTest {

    private static final List<String> SHIPPED;

    static {
        try {
            SHIPPED = Files.readAllLines(Paths.get("id.sys"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private OutputStream cards;
    private JLabel label;

    /** Starts the stand-in reader and the program with its own id.sys, and finds the program's label. */
    private void start(String branch, String password) throws Exception {
        Path dir = Files.createTempDirectory("readmember");
        String port = dir + "/rfid";
        // The seven lines are URL, user, given password, two empty lines, branch, then port path.
        // Passing "wrong" breaks only the program's writes, not rows().
        Files.write(dir.resolve("id.sys"),
                List.of(SHIPPED.get(0), SHIPPED.get(1), password, "", "", branch, port));
        // Only standard input is piped, so each write to cards reaches the script.
        cards = new ProcessBuilder("bash", "stubs/rfid-reader", port).inheritIO()
                .redirectInput(ProcessBuilder.Redirect.PIPE).start().getOutputStream();
        // Polls with no timeout until the script creates the port path, so the program can open
        // it.
        while (!new File(port).exists()) {
            Thread.sleep(100);
        }
        // Set before main so that a lookup relative to user.dir finds the new id.sys.
        System.setProperty("user.dir", dir.toString());
        ReadMember.main(new String[0]);
        Frame[] frames = Frame.getFrames();
        // Takes the last frame in the array and casts its content pane's first component to
        // JLabel.
        label = (JLabel) ((JFrame) frames[frames.length - 1]).getContentPane().getComponent(0);
    }

    /** Sends one card, in the given pieces 30 ms apart. */
    private void send(String... pieces) throws Exception {
        for (String piece : pieces) {
            // Each piece is sent as one US-ASCII line, with a 30 ms gap so that pieces arrive
            // separately.
            cards.write((piece + "\n").getBytes(StandardCharsets.US_ASCII));
            cards.flush();
            Thread.sleep(30);
        }
        // Gives the program time to handle the card before the caller asserts.
        Thread.sleep(2000);
    }

    private List<String> rows(String branch) throws Exception {
        List<String> ids = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(SHIPPED.get(0), SHIPPED.get(1), SHIPPED.get(2));
             PreparedStatement stmt = con.prepareStatement("select idcardno from tblreadrfid where branchno = ?")) {
            stmt.setString(1, branch);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
        }
        return ids;
    }

    @Test
    public void cardReplacesTheBranchRowAndIsShown() throws Exception {
        start("T1", SHIPPED.get(2));
        // The first card is 13 characters and the second, sent in two pieces, joins to 13. Only
        // the second remains, so a later card replaces the branch's row.
        send("1234567890123");
        send("ABCDEF", "GHIJKLM");
        assertEquals(List.of("ABCDEFGHIJKLM"), rows("T1"));
        assertEquals(" ID = ABCDEFGHIJKLM", label.getText());
    }

    @Test
    public void shortReadIsDropped() throws Exception {
        start("T2", SHIPPED.get(2));
        // A five-character read leaves no row, and the label keeps "xxxxxxx".
        send("12345");
        assertEquals(List.of(), rows("T2"));
        assertEquals("xxxxxxx", label.getText());
    }

    @Test
    public void databaseFailureIsShown() throws Exception {
        start("T3", "wrong");
        send("ABCDEFGHIJKLM");
        assertEquals(List.of(), rows("T3"));
        assertEquals("Database Error: ABCDEFGHIJKLM", label.getText());
    }

    @Test
    public void missingDriverEndsTheProgram() throws Exception {
        // The class path joins the code locations of ReadMember and SerialPort, so the JDBC driver
        // is left out.
        String classes = ReadMember.class.getProtectionDomain().getCodeSource().getLocation().getPath()
                + File.pathSeparator + SerialPort.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", classes, "readmember.ReadMember").redirectErrorStream(true).start();
        // waitFor returns false if the program is still running after 30 seconds. Standard error
        // is merged into the read output.
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        assertTrue(new String(program.getInputStream().readAllBytes()).contains("Class not found"));
    }
}
