/* Stand-in for the ELSTER COALA client library: reads the declaration, builds the send document
   and transfers it by HTTP to the server in the system property elster.url. */
package de.elster.client;

import de.elster.client.util.ElsterException;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ElsterCOALA {

    private String homeDir = "";
    private int connectTimeout;
    private boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getM_COALAVERSION() {
        return "COALA-Ersatz 1.0";
    }

    public void setHomeDir(String dir) {
        homeDir = dir;
    }

    public void setConnectTimeout(String ms) {
        connectTimeout = Integer.parseInt(ms);
    }

    /* liest erklaerung.ini: ein Element je [Bereich], darin ein Element je Schluessel=Wert */
    public String importIni() throws ElsterException {
        StringBuilder xml = new StringBuilder();
        String bereich = null;
        try {
            for (String zeile : Files.readAllLines(Paths.get(homeDir, "erklaerung.ini"), UTF_8)) {
                zeile = zeile.trim();
                int pos = zeile.indexOf('=');
                if (zeile.startsWith("[") && zeile.endsWith("]")) {
                    if (bereich != null) {
                        xml.append("</").append(bereich).append(">\n");
                    }
                    bereich = zeile.substring(1, zeile.length() - 1);
                    xml.append("<").append(bereich).append(">\n");
                } else if (pos > 0) {
                    String key = zeile.substring(0, pos).trim();
                    xml.append("\t<").append(key).append(">").append(escape(zeile.substring(pos + 1).trim()))
                       .append("</").append(key).append(">\n");
                }
            }
        } catch (IOException e) {
            throw new ElsterException("importIni: erklaerung.ini in " + homeDir + " nicht lesbar: " + e);
        }
        if (bereich != null) {
            xml.append("</").append(bereich).append(">\n");
        }
        return xml.toString();
    }

    public String makeSendXML(String data) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Elster><TransferHeader><Verfahren>ElsterAnmeldung</Verfahren>"
            + "<DatenArt>UStVA</DatenArt><Vorgang>send-NoSig</Vorgang></TransferHeader><DatenTeil><Nutzdatenblock>"
            + "<NutzdatenHeader><NutzdatenTicket>1</NutzdatenTicket></NutzdatenHeader><Nutzdaten>" + data
            + "</Nutzdaten></Nutzdatenblock></DatenTeil></Elster>";
    }

    public String transferSendXML(String xml) throws ElsterException {
        return send(xml, Proxy.NO_PROXY, null);
    }

    public String transferSendXML(String xml, String ip, String port) throws ElsterException {
        return send(xml, proxy(ip, port), null);
    }

    public String transferSendXML(String xml, String ip, String port, String name, String pw) throws ElsterException {
        return send(xml, proxy(ip, port), "Basic " + Base64.getEncoder().encodeToString((name + ":" + pw).getBytes(UTF_8)));
    }

    private static Proxy proxy(String ip, String port) {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, Integer.parseInt(port)));
    }

    private String send(String xml, Proxy proxy, String proxyAuth) throws ElsterException {
        String url = System.getProperty("elster.url", "http://localhost:8080/");
        if (debug) {
            System.out.println("Sende an " + url + " (" + proxy + "):\n" + xml);
        }
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy);
            con.setConnectTimeout(connectTimeout);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            if (proxyAuth != null) {
                con.setRequestProperty("Proxy-Authorization", proxyAuth);
            }
            con.getOutputStream().write(xml.getBytes(UTF_8));
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ElsterException("transferSendXML: HTTP-Fehler " + con.getResponseCode() + " "
                                          + con.getResponseMessage() + " von " + url);
            }
            String antwort = new String(con.getInputStream().readAllBytes(), UTF_8);
            if (debug) {
                System.out.println("Antwort:\n" + antwort);
            }
            return antwort;
        } catch (IOException e) {
            throw new ElsterException("transferSendXML: Verbindung zu " + url + " fehlgeschlagen: " + e);
        }
    }

    public String readTransferXML(String antwort) throws ElsterException {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(antwort)));
        } catch (Exception e) {
            throw new ElsterException("readTransferXML: Antwort ist kein wohlgeformtes XML: " + e.getMessage());
        }
        return antwort;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
