/* Stand-in for the repackaged CSV library used by the agent: reads CSV records from a Reader, handed on to solr-commons-csv. */
package za.org.apache.commons.csv;

import java.io.Reader;

/**
 * The served CSVParser under the package name the agent imports; getLine is inherited.
 */
public class CSVParser extends org.apache.commons.csv.CSVParser {

    public CSVParser(Reader input, org.apache.commons.csv.CSVStrategy strategy) {
        super(input, strategy);
    }
}
