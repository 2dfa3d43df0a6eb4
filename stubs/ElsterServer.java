/* Stand-in for the ELSTER server: an HTTP server on localhost that answers each posted send
   document with an Elster answer computed from it. Start: java -cp target/classes ElsterServer 8080 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ElsterServer {

    public static void main(String[] args) throws IOException {
        System.out.println("ElsterServer auf Port " + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            byte[] antwort = antwort(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            ex.sendResponseHeaders(200, antwort.length);
            ex.getResponseBody().write(antwort);
            ex.close();
        });
        server.start();
        return server;
    }

    static String antwort(String dokument) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(dokument)));
        } catch (Exception e) {
            return "<Elster><TransferHeader>" + rc(1, "Dokument nicht lesbar: " + e.getMessage()) + "</TransferHeader></Elster>";
        }
        String antwort = "<Elster><TransferHeader>" + rc(0, "Dokument empfangen") + "</TransferHeader>";
        if (doc.getElementsByTagName("DatenTeil").getLength() == 0) {
            return antwort + "</Elster>";
        }
        Element daten = (Element) doc.getElementsByTagName("Nutzdaten").item(0);
        int code = 0;
        String text;
        if (daten == null || daten.getTextContent().isBlank()) {
            code = 2;
            text = "Keine Nutzdaten empfangen";
        } else if (wert(doc, "Vorgang").equals("send-Auth") && !signaturGueltig(doc, dokument)) {
            code = 3;
            text = "Signatur ungueltig";
        } else {
            NodeList alle = daten.getElementsByTagName("*");
            int werte = 0;
            for (int i = 0; i < alle.getLength(); i++) {
                if (((Element) alle.item(i)).getElementsByTagName("*").getLength() == 0) {
                    werte++;
                }
            }
            text = "Daten angenommen: DatenArt " + wert(doc, "DatenArt") + ", " + werte + " Werte";
        }
        return antwort + "<DatenTeil><Nutzdatenblock><NutzdatenHeader>" + rc(code, text)
               + "</NutzdatenHeader></Nutzdatenblock></DatenTeil></Elster>";
    }

    /* prueft die Signatur ueber den Nutzdaten, so wie sie gesendet wurden, mit dem gesendeten Zertifikat */
    private static boolean signaturGueltig(Document doc, String dokument) {
        try {
            Base64.Decoder b64 = Base64.getDecoder();
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(b64.decode(wert(doc, "Zertifikat")))));
            sig.update(dokument.substring(dokument.indexOf("<Nutzdaten>") + "<Nutzdaten>".length(),
                                          dokument.indexOf("</Nutzdaten>")).getBytes(UTF_8));
            return sig.verify(b64.decode(wert(doc, "Signatur")));
        } catch (Exception e) {
            return false;
        }
    }

    private static String wert(Document doc, String tag) {
        NodeList n = doc.getElementsByTagName(tag);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent();
    }

    private static String rc(int code, String text) {
        return "<RC><Rueckgabe><Code>" + code + "</Code><Text>" + text.replace("&", "&amp;").replace("<", "&lt;")
               + "</Text></Rueckgabe></RC>";
    }
}
