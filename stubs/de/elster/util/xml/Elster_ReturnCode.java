/* Stand-in for the ELSTER COALA client library: MonKeyElster2007 only declares a variable of it. */
package de.elster.util.xml;

public class Elster_ReturnCode {
}
