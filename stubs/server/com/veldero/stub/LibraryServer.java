package com.veldero.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the library server the app talks to, which cannot be reached here. It is not that
 * server: a small HTTP server on the JDK's com.sun.net.httpserver that keeps its own data (an
 * organisation's library, users, categories, library and store books, loans, reservations, reading
 * positions, bought books; {@link Library}, loaded from stubs/server/library-data.txt) and answers the
 * app's requests on them. The app is pointed at it with the system properties reader.api.url and
 * reader.cover.url (both {@link #url()}).
 *
 * Alone (from the project folder; P = the pinyin4j jar, for the app's PinyinUtils):
 *        javac -cp $P -d /tmp/stub stubs/server/com/veldero/stub/*.java src/main/java/com/veldero/reader/util/PinyinUtils.java
 *        java -cp /tmp/stub:$P com.veldero.stub.LibraryServer [port [data file]]
 * In tests: {@link #start(int, File)} with port 0 (a free loopback port), {@link #stop()}.
 */
public final class LibraryServer {

    private final File dataFile;
    private Library library;
    private HttpServer http;
    private ExecutorService executor;

    private LibraryServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        this.library = new Library(dataFile);
    }

    /** The URLs of the server; each is an {@link Endpoint}. */
    private void register() {
        add("/mobileJalrolix/operation.shtml", new SyncApp());
        add("/bookdoc/", new Covers());
        add("/client/bookdownload.html", new BookDownload());
        add("/client/readinfosync.html", new ReadInfoSync());
        add("/client/login.html", new Account.Login());
        add("/client/logout.html", new Account.Logout());
        add("/client/register.html", new Account.Register());
    }

    void add(String path, Endpoint endpoint) {
        endpoint.server = this;
        http.createContext(path, endpoint);
    }

    /** Starts a server on 127.0.0.1 with the data of dataFile; port 0 takes a free port. */
    public static LibraryServer start(int port, File dataFile) throws IOException {
        LibraryServer s = new LibraryServer(dataFile);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "library-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.register();
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base of every URL: the value of reader.api.url and reader.cover.url. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The current data; read or change it only while synchronized on this server. */
    public synchronized Library library() {
        return library;
    }

    /** Loads the data file again, dropping every change the requests made. */
    public synchronized void reset() throws IOException {
        library = new Library(dataFile);
    }

    /** The data file shipped in stubs/server/, relative to the project folder. */
    public static File defaultDataFile() {
        return new File("stubs/server/library-data.txt");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        LibraryServer s = start(port, args.length > 1 ? new File(args[1]) : defaultDataFile());
        System.out.println("Library stand-in at " + s.url()
                + "  (-Dreader.api.url=" + s.url() + " -Dreader.cover.url=" + s.url() + ")");
    }
}
