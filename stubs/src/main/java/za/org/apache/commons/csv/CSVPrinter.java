/* Stand-in for the repackaged CSV library used by the agent: writes CSV fields and records, handed on to solr-commons-csv. */
package za.org.apache.commons.csv;

import java.io.OutputStream;
import java.io.Writer;

/**
 * The served CSVPrinter under the package name the agent imports; print, println and
 * setStrategy are inherited (println flushes).
 */
public class CSVPrinter extends org.apache.commons.csv.CSVPrinter {

    public CSVPrinter(OutputStream out) {
        super(out);
    }

    public CSVPrinter(Writer out) {
        super(out);
    }
}
