package com.zoho.agent.framework.task;

/**
 * The ways a database task fetches its data, as named by the credential's perform-task value.
 */
public enum TasksList
{
    /**
     * Each value matches its constant's name; values are compared with the perform-task text
     * case-sensitively.
     */
    JDBC("JDBC"),
    ODBC("ODBC"),
    DOTNETODBC("DOTNETODBC"),
    OLEDB("OLEDB"),
    MONGODB("MONGODB"),
    COSMOSDB("COSMOSDB");

    private final String value;

    TasksList(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * True for the kinds run through an external fetch program.
     */
    public static boolean isBinFileTask(String performTask)
    {
        // Null or unknown text gives false; JDBC and the NoSQL kinds are not bin-file tasks.
        return ODBC.value.equals(performTask) || DOTNETODBC.value.equals(performTask) || OLEDB.value.equals(performTask);
    }

    public static boolean isNoSqlDBTask(String performTask)
    {
        return MONGODB.value.equals(performTask) || COSMOSDB.value.equals(performTask);
    }
}
