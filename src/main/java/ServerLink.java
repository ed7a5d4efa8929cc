/*
 * Sends a Hashtable of parameters as one typed value in an HTTP POST body and reads one typed
 * value back as the reply Hashtable, tracking progress in status. The caller builds it around an
 * opened connection, calls setParams, then starts run on a thread and polls status before calling
 * getResponse. writeValue and readValue are recursive mirror images, so a reply may nest arrays,
 * vectors and tables to any depth.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/*
 * The worker thread of a NetworkRequest: posts the parameters and reads the reply.
 * Wire format (shared with stubs/GameServer.java): one typed value each way, a tag
 * byte followed by the value: 'I' int, 'S' UTF string, 'A' String[] (count, strings),
 * 'T' String[][] (count, String[] rows), 'V' Vector (count, values),
 * 'H' Hashtable (count, then key and value, both typed values).
 */
public final class ServerLink implements Runnable {

    public static String serverName;
    public static int cid;
    public static int did;
    public static int aid;

    // 0 not started, 1 running, 2 response ready, 3 failed
    public volatile int status;
    private HttpConnection connection;
    private DataOutputStream output;
    private DataInputStream input;
    private Hashtable params;
    private Hashtable response;

    /**
     * run replaces both streams with ones opened on the connection. An input given here is still
     * closed by cancel if cancel runs first.
     */
    public ServerLink(HttpConnection connection, DataOutputStream output, DataInputStream input) {
        this.connection = connection;
        this.output = output;
        this.input = input;
    }

    public void setParams(Hashtable params) {
        this.params = params;
    }

    public void run() {
        status = 1;
        try {
            // Method and header come before the output stream is opened, since HttpConnection
            // takes them only in its setup state.
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            output = connection.openDataOutputStream();
            writeValue(output, params);
            output.close();
            // Reading the response code sends the request. A non-200 reply takes the failure path.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            input = connection.openDataInputStream();
            // A reply whose outer value is not a Hashtable fails the cast, and the exception sets
            // status 3.
            response = (Hashtable) readValue(input);
            status = 2;
        } catch (Exception e) {
            status = 3;
        }
        // Runs after success and failure alike, so the connection is closed in both cases. Status
        // 2 is kept.
        cancel();
    }

    public Hashtable getResponse() {
        return response;
    }

    /**
     * Closes the input, if any, and the connection. Any status below 2 becomes 3, so a caller that
     * aborts before the reply is read sees a failure. Errors from closing are ignored.
     */
    public void cancel() {
        try {
            if (input != null) {
                input.close();
            }
            connection.close();
        } catch (IOException e) {
        }
        if (status < 2) {
            status = 3;
        }
    }

    /**
     * Chooses the tag by runtime type. For example, Integer 5 becomes the byte 'I' followed by 00
     * 00 00 05, five bytes in all. Hashtable pairs go out in enumeration order.
     */
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Integer) {
            out.writeByte('I');
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof String) {
            out.writeByte('S');
            out.writeUTF((String) value);
        } else if (value instanceof String[]) {
            String[] list = (String[]) value;
            out.writeByte('A');
            out.writeInt(list.length);
            for (int i = 0; i < list.length; i++) {
                out.writeUTF(list[i]);
            }
        } else if (value instanceof String[][]) {
            String[][] table = (String[][]) value;
            out.writeByte('T');
            out.writeInt(table.length);
            for (int i = 0; i < table.length; i++) {
                // Each row is written as a tagged 'A' value, which is why readValue reads rows
                // back through readValue.
                writeValue(out, table[i]);
            }
        } else if (value instanceof Vector) {
            Vector vector = (Vector) value;
            out.writeByte('V');
            out.writeInt(vector.size());
            for (int i = 0; i < vector.size(); i++) {
                writeValue(out, vector.elementAt(i));
            }
        } else {
            Hashtable table = (Hashtable) value;
            out.writeByte('H');
            out.writeInt(table.size());
            Enumeration e = table.keys();
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                writeValue(out, key);
                writeValue(out, table.get(key));
            }
        }
    }

    /**
     * 'I' and 'S' carry no count; the other tags read a four-byte count first. For example, a
     * table mapping "a" to 1 reads as 'H', count 1, then 'S' with UTF "a", then 'I' with 1.
     */
    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        if (tag == 'I') {
            return new Integer(in.readInt());
        }
        if (tag == 'S') {
            return in.readUTF();
        }
        int count = in.readInt();
        if (tag == 'A') {
            String[] list = new String[count];
            for (int i = 0; i < count; i++) {
                list[i] = in.readUTF();
            }
            return list;
        }
        if (tag == 'T') {
            String[][] table = new String[count][];
            for (int i = 0; i < count; i++) {
                table[i] = (String[]) readValue(in);
            }
            return table;
        }
        if (tag == 'V') {
            Vector vector = new Vector(count);
            for (int i = 0; i < count; i++) {
                vector.addElement(readValue(in));
            }
            return vector;
        }
        Hashtable table = new Hashtable();
        for (int i = 0; i < count; i++) {
            Object key = readValue(in);
            table.put(key, readValue(in));
        }
        return table;
    }
}
