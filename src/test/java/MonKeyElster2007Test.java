/*
 * Runs MonKeyElster2007.main end to end against the local HTTP server from ElsterServer, which is
 * started once on a free port for the whole class. Each test copies example/erklaerung.ini and a
 * freshly written coala.config into a new temporary folder and sets the target URL through the
 * elster.url system property. It then checks the files the run leaves in that folder: the built
 * declaration, the server answer, the extracted answer text and the log. The cases are a direct
 * send, sends through a proxy with and without a login, a refused connection, and signing with a
 * generated soft token under the right and a wrong PIN.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MonKeyElster2007Test {

    /**
     * The server reports the DatenArt and counts the leaf elements of Nutzdaten, which gives six
     * for example/erklaerung.ini.
     */
    private static final String ANGENOMMEN = "Daten angenommen: DatenArt UStVA, 6 Werte";
    private static HttpServer server;
    private static String port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the chosen port is read back so the tests
        // can build their URLs.
        server = ElsterServer.start(0);
        port = "" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /* sendet example/erklaerung.ini mit der gegebenen coala.config an url; liefert das Verzeichnis */
    private Path sende(String url, String config, String pin) throws Exception {
        Path dir = tmp.newFolder().toPath();
        Files.copy(Paths.get("example/erklaerung.ini"), dir.resolve("erklaerung.ini"));
        Files.writeString(dir.resolve("coala.config"), config);
        // The property stays set after a test ends, so each call sets it again before running
        // main.
        System.setProperty("elster.url", url);
        // The directory is passed with a trailing separator, and the PIN argument is null for runs
        // without signing.
        MonKeyElster2007.main(new String[] {dir + File.separator, pin});
        return dir;
    }

    private static String lies(Path dir, String datei) throws Exception {
        return Files.readString(dir.resolve(datei));
    }

    @Test
    public void sendsDeclarationDirectly() throws Exception {
        // An empty ReaderType in [Sig] is the unsigned case, and the OK1 marker in the log belongs
        // to the send without a proxy.
        Path dir = sende("http://localhost:" + port + "/", "[Sig]\nReaderType=\n", null);
        assertTrue(lies(dir, "Elfo_UStVa_Komp.xml").contains("<Kennzahlen><Kz81>1000</Kz81><Kz66>150.00</Kz66>"));
        assertTrue(lies(dir, "antwort.xml").contains("<NutzdatenHeader><RC><Rueckgabe><Code>0</Code><Text>" + ANGENOMMEN));
        assertEquals(ANGENOMMEN, lies(dir, "inhalt.xml"));
        // The log must end with the final OK marker followed by return code 0.
        assertTrue(lies(dir, "log.txt").contains(" OK1! ") && lies(dir, "log.txt").endsWith(" OK! \n\n0\n\n"));
    }

    @Test
    public void sendsThroughProxyWithAndWithoutLogin() throws Exception {
        // the server stand-in also answers proxy-form requests, so it serves as the proxy here;
        // a line without '=' must not end the reading of coala.config
        String proxy = "[Transfer]\n; Proxy\nProxyIP=localhost\nProxyPort=" + port + "\n";
        // Hosts under .invalid never resolve, so the answer can only come back through the proxy
        // at localhost, and OK2 marks this proxy send without a login.
        Path dir = sende("http://elster.invalid/", proxy, null);
        assertTrue(lies(dir, "log.txt").contains(" OK2! "));
        assertEquals(ANGENOMMEN, lies(dir, "inhalt.xml"));

        // Adding ProxyName and ProxyPW switches to the proxy send with a login (OK3), and the log
        // must show the password masked.
        dir = sende("http://elster.invalid/", proxy + "ProxyName=nutzer\nProxyPW=geheim\n", null);
        assertTrue(lies(dir, "log.txt").contains(" OK3! \n\nIP des Proxy : localhost\nPort des Proxy: " + port
                                                 + "\nUsername: nutzer\nPassword: ******\n"));
        assertEquals(ANGENOMMEN, lies(dir, "inhalt.xml"));
    }

    @Test
    public void logsErrorWhenNoServerListens() throws Exception {
        // Nothing normally listens on port 1, so the connection fails and its error text becomes
        // the content of inhalt.xml.
        Path dir = sende("http://localhost:1/", "", null);
        String fehler = lies(dir, "inhalt.xml");
        assertTrue(fehler, fehler.startsWith("transferSendXML: Verbindung zu http://localhost:1/ fehlgeschlagen"));
        // The log must end with the name of the failed step followed by the same error text.
        assertTrue(lies(dir, "log.txt").endsWith("Start transferSendXML: \n" + fehler + "\n"));
    }

    @Test
    public void signsWithSoftTokenAndRejectsWrongPin() throws Exception {
        File token = new File(tmp.getRoot(), "token.p12");
        // keytool from the running JDK writes a PKCS12 file holding one RSA key pair under the
        // alias elster, with 123456 as both store and key password.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-alias", "elster", "-dname", "CN=Test", "-storetype", "PKCS12", "-keystore", token.getPath(),
            "-storepass", "123456", "-keypass", "123456").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // ReaderType ELSTERSOFTTOKEN together with CertPath selects signing with the generated
        // file.
        String config = "[Sig]\nReaderType=ELSTERSOFTTOKEN\nCertPath=" + token + "\n";
        Path dir = sende("http://localhost:" + port + "/", config, "123456");
        String log = lies(dir, "log.txt");
        // Vorgang send-Auth in the logged document means the server checks the signature before it
        // accepts the data.
        assertTrue(log.contains("Start Signierung:  OK!") && log.contains("<Vorgang>send-Auth</Vorgang>"));
        assertTrue(log.endsWith(" OK! \n\n0\n\n"));
        assertEquals(ANGENOMMEN, lies(dir, "inhalt.xml"));

        // With a wrong PIN the run stops at makeElsterXmlAuth, so the log ends there and the PIN
        // error becomes the content of inhalt.xml.
        dir = sende("http://localhost:" + port + "/", config, "654321");
        assertEquals("Falsche PIN fuer das Token", lies(dir, "inhalt.xml"));
        assertTrue(lies(dir, "log.txt").endsWith("Start makeElsterXmlAuth: \nFalsche PIN fuer das Token\n"));
    }
}
