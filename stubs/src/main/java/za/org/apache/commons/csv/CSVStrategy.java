/* Stand-in for the repackaged CSV library used by the agent: a CSV format (delimiter, quote, comment start), handed on to solr-commons-csv. */
package za.org.apache.commons.csv;

/**
 * The served CSVStrategy under the package name the agent imports; COMMENTS_DISABLED and
 * DEFAULT_STRATEGY are inherited.
 */
public class CSVStrategy extends org.apache.commons.csv.CSVStrategy {

    private static final long serialVersionUID = 1L;

    public CSVStrategy(char delimiter, char encapsulator, char commentStart) {
        super(delimiter, encapsulator, commentStart);
    }
}
