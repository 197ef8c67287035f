/*
 * Fetches a web page, reads its whole body as text and passes it to Readability4J to extract the
 * article title and main content into a BBReadabilityData. Any failure returns null instead of
 * throwing.
 */
package fr.telvovio.bbbrowser.webservices;

import fr.telvovio.bbbrowser.models.BBReadabilityData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import net.dankito.readability4j.Article;
import net.dankito.readability4j.Readability4J;

public class BBWebservicesReadability {

    public static BBReadabilityData getReadableHtml(String url) {
        BBReadabilityData readability = new BBReadabilityData();
        try {
            URL u = new URL(url);
            URLConnection c = u.openConnection();
            // Both limits are 5000 ms, so an unreachable or stalled host fails after about five
            // seconds.
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.connect();
            StringBuilder responseBuffer = new StringBuilder();
            try (InputStream i = c.getInputStream()) {

                // No charset is given, so bytes are decoded with the platform default encoding.
                BufferedReader bR = new BufferedReader(new InputStreamReader(i));
                String line = "";

                // readLine drops line terminators, so a newline is put back between source lines.
                while ((line = bR.readLine()) != null) {
                    responseBuffer.append(line).append('\n');
                }
            }

            String html = responseBuffer.toString();

            Readability4J readability4J = new Readability4J(url, html); // url is just needed to resolve relative urls
            Article article = readability4J.parse();

            String title = article.getTitle();
            String content = article.getContent();
            readability.setTitle(title);
            readability.setContent(content);
        } catch (Exception ignore) {
            // Malformed URLs, I/O errors and parse errors all end here, so callers must check for
            // null.
            readability = null;
        }

        return readability;
    }

}
