/*
 * Reads settings from id.sys in the working directory and opens a serial port. For each card read
 * of at least 13 bytes, it replaces this branch's row in tblreadrfid with the new card number and
 * briefly shows the ID in a small window. main only does setup and returns once the data listener
 * is registered, so all later work happens in serialEvent callbacks. The frame and label are
 * shared by main and the listener and stay hidden until a read or an error sets the text.
 */
package readmember;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class ReadMember {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        String path = System.getProperty("user.dir") + "/id.sys";
        File f = new File(path);
        String[] lines = new String[10];
        try {
            // Open the file
            BufferedReader br = new BufferedReader(new FileReader(f));

            String strLine;
            int i = 0;

            //Read File Line By Line
            while ((strLine = br.readLine()) != null) {
                lines[i] = strLine;
                i++;
            }

            //Close the input stream
            br.close();
        } catch (IOException err) {
            System.out.println("Cannot read id.sys " + err);
            return;
        }

        // Settings are taken by line position: JDBC URL, user, password, two further values,
        // branch number, then port name. A file with fewer lines leaves the later values null.
        final String jdbcUrl = lines[0];
        final String username = lines[1];
        final String password = lines[2];
        final String path_w = lines[3];
        final String purl = lines[4];
        final String branchno = lines[5];
        final String portno = lines[6];

        try {
            // Loading the PostgreSQL driver class registers it with DriverManager, so the later
            // getConnection calls can resolve the URL. If the driver is absent, main stops here.
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            System.out.println("Class not found " + e);
            return;
        }
        
        final JLabel welcome = new JLabel("xxxxxxx");
        final JFrame frame = new JFrame();
        frame.setBounds(400, 200, 250, 80);
        frame.setTitle("Read ID ");
        Container contentPane = frame.getContentPane();
        contentPane.setLayout(new BorderLayout());
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.add(welcome);
        // The window starts hidden and is shown only to display an ID or an error.
        frame.setVisible(false);

        final SerialPort comPort = SerialPort.getCommPort(portno);
        // The port runs at 115200 baud with 8 data bits, 1 stop bit and no parity.
        comPort.setComPortParameters(115200, 8, 1, SerialPort.NO_PARITY);
        // A read waits up to 100 ms for the rest of a card that arrives in pieces.
        comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 100, 0);
        // If the port cannot open, the error window stays up and no listener is registered.
        // Because of EXIT_ON_CLOSE, closing that window ends the program.
        if (!comPort.openPort()) {
            welcome.setText("RFID Error: Please Exit");
            frame.setVisible(true);
            return;
        }
        comPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                // Only data-available events are requested, so any other event type is handled as
                // a port failure.
                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    comPort.closePort();
                    System.out.println("Com Port Error");
                    return;
                }

                String memberno = "";

                // The buffer is at least 13 bytes, so a blocking read can wait for a whole card
                // number. For example, with 20 bytes waiting the buffer holds 20, and copyOf then
                // trims it to the count that readBytes returns.
                byte[] newData = new byte[Math.max(13, comPort.bytesAvailable())];

                try {
                    newData = Arrays.copyOf(newData, comPort.readBytes(newData, newData.length));

                } catch (Exception ex) {
                    welcome.setText("RFID Error: Please Exit");
                    frame.setVisible(true);
                    return;
                }
                // A read that yields fewer than 13 bytes is dropped without any message. A longer
                // read uses only its first 13 bytes.
                if (newData.length < 13) {
                    return;
                }

                for (int i = 0; i < 13; i++) {
                    // Each byte is cast directly to a char, so the number is built from
                    // single-byte characters.
                    memberno += (char) newData[i];
                }

                if (memberno.length() != 13) {
                    welcome.setText("RFID Error. Please Rerun Program .. ");
                    frame.setVisible(true);
                    return;
                }

                // A new connection is opened for each card, and try-with-resources closes both
                // statements and the connection on every path.
                try (Connection con = DriverManager.getConnection(jdbcUrl, username, password);
                     PreparedStatement deleteStmt = con.prepareStatement("delete from tblreadrfid where branchno= ?");
                     PreparedStatement insertStmt = con.prepareStatement("insert into tblreadrfid(idcardno,branchno) values (?,?)")) {
                    // The branch's rows are deleted before the insert, so the table keeps only
                    // this latest card for the branch.
                    deleteStmt.setString(1, branchno);
                    deleteStmt.executeUpdate();
                    insertStmt.setString(1, memberno);
                    insertStmt.setString(2, branchno);
                    insertStmt.executeUpdate();
                    welcome.setText(" ID = " + memberno);
                    frame.setVisible(true);
                    //Wait 800 ms.
                    try {
                        // The sleep blocks this callback for 800 ms while the ID is on screen.
                        Thread.sleep(800);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    frame.setVisible(false);
                    return;
                } catch (SQLException ex) {
                    // A database failure shows the ID as not stored.
                    try {
                        welcome.setText("Database Error: " + memberno);
                        frame.setVisible(true);
                        //Wait 800 ms.
                        Thread.sleep(800);
                        frame.setVisible(false);
                    } catch (InterruptedException ex1) {
                        Logger.getLogger(ReadMember.class.getName()).log(Level.SEVERE, null, ex1);
                    }
                    return;
                } catch (Exception err) {
                    // Unlike the database case, this error message stays on screen with no
                    // timeout.
                    welcome.setText("System Error. Please Exit.");
                    frame.setVisible(true);
                    return;
                }

                
            }
        });

    }

}
