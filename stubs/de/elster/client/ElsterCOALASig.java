/* Stand-in for the ELSTER COALA client library: signs the Nutzdaten of a send document with the
   private key of the signature device (SHA256withRSA). */
package de.elster.client;

import de.elster.client.util.ElsterException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ElsterCOALASig {

    private PreparedSigDevice device;

    public ElsterCOALASig(ElsterCOALA ec) {
    }

    public void prepareElsterXMLSig(PreparedSigDevice device) {
        this.device = device;
    }

    public String getM_COALASigVersion() {
        return "COALASig-Ersatz 1.0";
    }

    public String makeElsterXmlAuth(String xml, String pin, PreparedSigDevice device) throws ElsterException {
        if (device != this.device) {
            throw new ElsterException("makeElsterXmlAuth: Device nicht mit prepareElsterXMLSig vorbereitet");
        }
        KeyStore.PrivateKeyEntry key = device.open(pin);
        String daten = xml.substring(xml.indexOf("<Nutzdaten>") + "<Nutzdaten>".length(), xml.indexOf("</Nutzdaten>"));
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(key.getPrivateKey());
            sig.update(daten.getBytes(UTF_8));
            Base64.Encoder b64 = Base64.getEncoder();
            return xml.replace("<Vorgang>send-NoSig</Vorgang>", "<Vorgang>send-Auth</Vorgang>")
                      .replace("</TransferHeader>", "<Signatur>" + b64.encodeToString(sig.sign()) + "</Signatur><Zertifikat>"
                               + b64.encodeToString(key.getCertificate().getEncoded()) + "</Zertifikat></TransferHeader>");
        } catch (GeneralSecurityException e) {
            throw new ElsterException("makeElsterXmlAuth: Signatur fehlgeschlagen: " + e);
        }
    }
}
