/* Stand-in for the ELSTER COALA client library's signature device. The soft token (ELSTERSOFTTOKEN)
   is a PKCS#12 file, opened with the PIN. A hard or mobile token (EXTERNHARDTOKEN, EXTERNMOBILTOKEN)
   is a device that can't be had here: this same file-based device stands in for it. */
package de.elster.client;

import de.elster.client.util.ElsterException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

public class PreparedSigDevice {

    private byte[] token;

    public void initToken(int slot, String certFile) throws ElsterException {
        try {
            token = Files.readAllBytes(Paths.get(certFile));
        } catch (IOException e) {
            throw new ElsterException("initToken: Token-Datei nicht lesbar: " + certFile);
        }
    }

    KeyStore.PrivateKeyEntry open(String pin) throws ElsterException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(token), pin.toCharArray());
            return (KeyStore.PrivateKeyEntry) ks.getEntry(ks.aliases().nextElement(),
                                                          new KeyStore.PasswordProtection(pin.toCharArray()));
        } catch (IOException | GeneralSecurityException e) {
            throw new ElsterException(e.getCause() instanceof UnrecoverableKeyException
                                      ? "Falsche PIN fuer das Token" : "Token nicht lesbar: " + e);
        }
    }

    public void freeTokenResources() {
        token = null;
    }
}
