/*
 * Captures System.out, runs GetProp.main for a set and an unset property, and expects the value
 * and then null, each on its own line.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class GetPropTest {

    @Test
    public void printsPropertyOrNull() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            GetProp.main(new String[] {"java.version"});
            GetProp.main(new String[] {"no.such.property"});
        } finally {
            // Restored in finally, so a failing call can't leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertEquals(System.getProperty("java.version") + System.lineSeparator() + "null" + System.lineSeparator(), buf.toString());
    }
}
