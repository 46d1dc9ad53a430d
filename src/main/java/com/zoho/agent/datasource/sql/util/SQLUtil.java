package com.zoho.agent.datasource.sql.util;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import za.org.apache.commons.csv.CSVPrinter;

/**
 * Column helpers for writing JDBC results as CSV.
 */
public class SQLUtil
{
    private SQLUtil()
    {
    }

    /**
     * The JDBC type of each column, indexed from 1 like the columns (index 0 unused), folded to the
     * kinds CSVUtil formats: text types to VARCHAR, timestamps with zone to TIMESTAMP, binaries to
     * VARBINARY.
     */
    public static Integer[] getColumnTypesFromRS(ResultSetMetaData rsMetaData, int colCount) throws SQLException
    {
        // The array is one longer so that index i matches JDBC column i; for colCount 3 the length
        // is 4 and [0] stays null.
        Integer[] colTypes = new Integer[colCount + 1];
        for (int i = 1; i <= colCount; i++)
        {
            int type = rsMetaData.getColumnType(i);
            switch (type)
            {
                case Types.CHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGVARCHAR:
                case Types.LONGNVARCHAR:
                    colTypes[i] = Types.VARCHAR;
                    break;
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    colTypes[i] = Types.TIMESTAMP;
                    break;
                case Types.LONGVARBINARY:
                    colTypes[i] = Types.VARBINARY;
                    break;
                default:
                    // Any other type passes through unchanged.
                    colTypes[i] = type;
            }
        }
        return colTypes;
    }

    /**
     * The column labels as the CSV's first line.
     */
    public static void writeColumnName(ResultSetMetaData rsMetaData, int colCount, CSVPrinter csvPrinter) throws SQLException
    {
        for (int i = 1; i <= colCount; i++)
        {
            // The label, not the name, so a column alias shows in the header.
            csvPrinter.print(rsMetaData.getColumnLabel(i));
        }
        // This ends the header record before the data rows.
        csvPrinter.println();
    }
}
