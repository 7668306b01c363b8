import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * HTTP requests to the servers.
 */
public class HttpClient {

    private HttpConnection connection = null;

    /**
     * Sends the data to the url.
     *
     * @param post  whether the data is posted, else sent in the query
     * @param close whether the connection is closed once the answer is read,
     *              else it stays open until {@link #close(boolean)}
     * @return an Image for an image answer, else the answer as a String
     */
    public Object send(String url, String data, boolean post, boolean close) throws IOException {
        connection = (HttpConnection)Connector.open(post ? url : url + "?" + data);
        try {
            if (post) {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.openOutputStream();
                out.write(data.getBytes());
                out.close();
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1; c = in.read()) {
                answer.write(c);
            }
            in.close();
            byte[] bytes = answer.toByteArray();
            String type = connection.getType();
            if (type != null && type.startsWith("image/")) {
                return Image.createImage(bytes, 0, bytes.length);
            }
            return new String(bytes);
        } finally {
            close(close);
        }
    }

    /**
     * @param close whether the connection left open is closed
     */
    public void close(boolean close) {
        if (close && connection != null) {
            try {
                connection.close();
            } catch (IOException ex) {
            }
            connection = null;
        }
    }
}
