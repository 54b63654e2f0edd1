// Stand-in for the music-search server, which can't be had here: an HTTP server on this machine over catalog.tsv
// (id, title, time). /android/app/music-search/<query> lists the songs whose title holds every word of the query,
// in any case; any other path gets thumb.png. The app reaches it through http.proxyHost and http.proxyPort.
package musicsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicSearchServer {

    static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        final List<String> catalog = Files.readAllLines(Paths.get("stubs/musicsearch/catalog.tsv"));
        final byte[] thumb = Files.readAllBytes(Paths.get("stubs/musicsearch/thumb.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String prefix = "/android/app/music-search/";
                byte[] body = thumb;
                if (path.startsWith(prefix)) {
                    List<JSONObject> songs = new ArrayList<JSONObject>();
                    for (String line : catalog) {
                        String[] song = line.split("\t");
                        boolean match = true;
                        for (String word : path.substring(prefix.length()).toLowerCase().split(" ")) {
                            match &= song[1].toLowerCase().contains(word);
                        }
                        if (match) {
                            String image = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/thumbs/" + song[0] + ".png";
                            songs.add(new JSONObject(Map.of("id", song[0], "title", song[1], "time", song[2], "image", image)));
                        }
                    }
                    body = new JSONObject(Map.of("lahmacun", new JSONArray(songs))).toString().getBytes("UTF-8");
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }
}
