/*
 * Records timed events as CSV rows and streams them to a TCP client. Initializing the class
 * creates the single instance and starts a thread that listens on the port named by the
 * rrs.logport system property. Callers pair captureStart, which stores a start time and column
 * values under a new numeric token, with captureEnd, which removes that entry and passes both
 * value sets to writeToFile. A row is written only while an accepted socket is present; otherwise
 * the ended event is dropped without output.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HttpLogService implements Runnable {

    private ServerSocket server = null;
    private boolean isActive = true;
    private Thread thread;
    private final static String SERVICE_NAME = "Requisite Composer Command Service";
    private static HttpLogService INSTANCE = getService();
    private static String LOG_PORT = System.getProperty("rrs.logport"); //$NON-NLS-1$

    private Socket socket = null;

    private int counter;
    /**
     * Open events keyed by token: element 0 is the start Date, element 1 the String array given to
     * captureStart.
     */
    HashMap<String, Object[]> map = new HashMap<String, Object[]>();
    DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
    long inittime;

    private HttpLogService() {
    }

    public static HttpLogService getService() {
        if (INSTANCE == null) {
            INSTANCE = new HttpLogService();
            INSTANCE.start();
        }
        return INSTANCE;
    }

    private void start() {
        if (thread == null) {
            // At this point getService() returns the INSTANCE just assigned, so the thread runs
            // this object's run method.
            thread = new Thread(getService(), SERVICE_NAME);
            thread.start();
        }
    }

    public synchronized String captureStart(String... strings) {
        // Tokens are the counter in decimal, so the first is "1", then "2"; synchronization keeps
        // them unique.
        counter++;

        String tokenStr = "" + counter;
        Object[] objs = new Object[2];
        objs[0] = new Date();
        objs[1] = strings;
        map.put(tokenStr, objs);
        return tokenStr;
    }

    public synchronized void captureEnd(String token, String... strs) {
        // The token must come from captureStart and must not have been ended yet; otherwise the
        // removed entry is null and the next line throws.
        Object[] objs = map.remove(token);
        Date startdate = (Date)objs[0];
        Date enddate = new Date();
        String[] strings = (String[]) objs[1];
        writeToFile(token, startdate, enddate, strings, strs);
    }

    // pass in an token id, start date, end date, and the values 
    // for the headers already noted, and values for the headers now accounted
    private void writeToFile(String token, Date startdate, Date enddate, String[] row, String[] row1) {
        if (socket == null)
            return;
        if (!socket.isConnected())
            return;
        synchronized (this) {
            StringBuffer buffer = new StringBuffer();
            long diff = (enddate.getTime() - startdate.getTime());
            long diffinit = (startdate.getTime() - inittime);
            long diffend = (enddate.getTime() - inittime);
            try {
                // The row starts with token, start time, the two offsets from inittime, end time
                // and duration in milliseconds; a call from 10:00:00.000 to 10:00:01.250 gives
                // 10:00:00, 10:00:01 and diff 1250.
                buffer.append(token + "," + dateFormat.format(startdate) + "," + diffinit + "," + diffend + "," + dateFormat.format(enddate) + "," + diff);
                int i;
                for (i = 0; i < row.length; i++) {
                    buffer.append("," + formatString(row[i]));
                }
                for (i = 0; i < row1.length; i++) {
                    buffer.append("," + formatString(row1[i]));
                }
                buffer.append("\r\n");
                socket.getOutputStream().write(buffer.toString().getBytes());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String formatString(String column) {
        // Quotes one CSV field: a"b becomes "a""b", and newlines become spaces so that each event
        // stays on one line.
        column = column.replace("\"", "\"\"");
        column = column.replace("\n", " ");
        return "\"" + column + "\"";
    }

    public void run() {
        if (LOG_PORT != null) {
            try {
                server = new ServerSocket(Integer.parseInt(LOG_PORT));
                while(isActive) {
                    // Each accepted connection replaces socket, so only the latest client receives
                    // rows.
                    socket = server.accept();
                }
            } catch (IOException e) {
            }
        }
    }
}
