/* Stand-in for the ELSTER COALA client library: hands out the file-based signature device. */
package de.elster.client.signature;

import de.elster.client.PreparedSigDevice;

public class PreparedSigDeviceFactory {

    public static PreparedSigDevice createPreparedSigDevice() {
        return new PreparedSigDevice();
    }
}
