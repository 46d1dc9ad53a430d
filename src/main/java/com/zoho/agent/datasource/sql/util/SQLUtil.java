package com.zoho.agent.datasource.sql.util;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import za.org.apache.commons.csv.CSVPrinter;

/**
 * Reads a result set's columns for the CSV the agent writes.
 */
public class SQLUtil
{
    private SQLUtil()
    {
    }

    /**
     * The java.sql.Types of each column, indexed from 1 like JDBC columns.
     */
    public static Integer[] getColumnTypesFromRS(ResultSetMetaData rsMetaData, int colCount) throws SQLException
    {
        Integer[] colTypes = new Integer[colCount + 1];
        for (int i = 1; i <= colCount; i++)
        {
            colTypes[i] = rsMetaData.getColumnType(i);
        }
        return colTypes;
    }

    /**
     * Writes the column labels as the header line.
     */
    public static void writeColumnName(ResultSetMetaData rsMetaData, int colCount, CSVPrinter csvPrinter) throws SQLException
    {
        String[] names = new String[colCount];
        for (int i = 1; i <= colCount; i++)
        {
            names[i - 1] = rsMetaData.getColumnLabel(i);
        }
        csvPrinter.println(names);
    }
}
