/* Helper of the file-parser stand-ins: turns tree records (maps, lists, values) into CSV, one column per leaf node path "a.b.c"; a list of objects gives one row per element. */
package com.zoho.fileparser;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NodeTable
{
    /** Hands records to the sink until there are no more or the sink returns false. */
    public interface Records
    {
        void each(Sink sink) throws Exception;
    }

    public interface Sink
    {
        boolean accept(Object record, String path) throws IOException;
    }

    private boolean retainColumns;
    private List<String> allowedNodes;
    private Map<String, String> nodeDisplayMap;
    private final Set<String> parsedNodes = new LinkedHashSet<>();

    /**
     * allowedNodes (null or empty: all) picks the node paths that become columns, a path also
     * taking the nodes below it; nodeDisplayMap gives a column name per path; retainColumns keeps
     * an allowed node as an empty column when the data has no such node.
     */
    public void setNodeSettings(Boolean retainColumns, List<String> allowedNodes, Map<String, String> nodeDisplayMap)
    {
        this.retainColumns = Boolean.TRUE.equals(retainColumns);
        this.allowedNodes = allowedNodes == null || allowedNodes.isEmpty() ? null : allowedNodes;
        this.nodeDisplayMap = nodeDisplayMap;
    }

    /** Leaf node paths seen in the records read, in the order first seen. */
    public List<String> getParsedNodes()
    {
        return new ArrayList<>(parsedNodes);
    }

    /** Reads the records twice: first for the node list, then for the rows (at most rowLimit; 0 or less: all). */
    public void write(Records records, CsvOut csv, int rowLimit) throws Exception
    {
        int limit = rowLimit > 0 ? rowLimit : Integer.MAX_VALUE;
        int[] count = {0};
        parsedNodes.clear();
        records.each((record, path) -> {
            collect(record, path);
            return ++count[0] < limit;
        });
        List<String> columns = columns();
        List<String> header = new ArrayList<>();
        for (String column : columns)
        {
            String name = nodeDisplayMap == null ? null : nodeDisplayMap.get(column);
            header.add(name != null ? name : column);
        }
        csv.row(header);
        count[0] = 0;
        records.each((record, path) -> {
            for (Map<String, String> row : rows(record, path, limit - count[0]))
            {
                if (!row.isEmpty())
                {
                    List<String> line = new ArrayList<>(columns.size());
                    for (String column : columns)
                    {
                        line.add(row.getOrDefault(column, ""));
                    }
                    csv.row(line);
                    count[0]++;
                }
            }
            return count[0] < limit;
        });
        csv.flush();
    }

    /** Reads JSON text: the elements of a top-level array, or each top-level value, are the records. */
    public static void eachJsonRecord(Reader reader, Sink sink) throws IOException
    {
        JSONTokener tokener = new JSONTokener(reader);
        char c = tokener.nextClean();
        if (c == '[')
        {
            if (tokener.nextClean() == ']')
            {
                return;
            }
            tokener.back();
            while (sink.accept(readValue(tokener), ""))
            {
                c = tokener.nextClean();
                if (c == ']')
                {
                    return;
                }
                if (c != ',')
                {
                    throw tokener.syntaxError("Expected ',' or ']'");
                }
            }
            return;
        }
        while (c != 0)
        {
            tokener.back();
            if (!sink.accept(readValue(tokener), ""))
            {
                return;
            }
            c = tokener.nextClean();
        }
    }

    /** Reads one JSON value keeping the key order of objects (as maps and lists). */
    public static Object readValue(JSONTokener tokener)
    {
        char c = tokener.nextClean();
        if (c == '{')
        {
            Map<String, Object> map = new LinkedHashMap<>();
            if (tokener.nextClean() == '}')
            {
                return map;
            }
            tokener.back();
            while (true)
            {
                char quote = tokener.nextClean();
                if (quote != '"' && quote != '\'')
                {
                    throw tokener.syntaxError("A JSON object key must be a string");
                }
                String key = tokener.nextString(quote);
                if (tokener.nextClean() != ':')
                {
                    throw tokener.syntaxError("Expected ':' after a key");
                }
                map.put(key, readValue(tokener));
                c = tokener.nextClean();
                if (c == '}')
                {
                    return map;
                }
                if (c != ',')
                {
                    throw tokener.syntaxError("Expected ',' or '}'");
                }
            }
        }
        if (c == '[')
        {
            List<Object> list = new ArrayList<>();
            if (tokener.nextClean() == ']')
            {
                return list;
            }
            tokener.back();
            while (true)
            {
                list.add(readValue(tokener));
                c = tokener.nextClean();
                if (c == ']')
                {
                    return list;
                }
                if (c != ',')
                {
                    throw tokener.syntaxError("Expected ',' or ']'");
                }
            }
        }
        tokener.back();
        return tokener.nextValue();
    }

    private void collect(Object value, String path)
    {
        if (value instanceof Map<?, ?> map)
        {
            map.forEach((key, child) -> collect(child, join(path, String.valueOf(key))));
        }
        else if (value instanceof List<?> list && !isValueList(list))
        {
            list.forEach(child -> collect(child, path));
        }
        else if (!(value instanceof List<?> list && list.isEmpty()))
        {
            parsedNodes.add(leaf(path));
        }
    }

    private List<String> columns()
    {
        if (allowedNodes == null)
        {
            return new ArrayList<>(parsedNodes);
        }
        Set<String> columns = new LinkedHashSet<>();
        for (String allowed : allowedNodes)
        {
            boolean found = false;
            for (String node : parsedNodes)
            {
                if (node.equals(allowed) || node.startsWith(allowed + "."))
                {
                    columns.add(node);
                    found = true;
                }
            }
            if (!found && retainColumns)
            {
                columns.add(allowed);
            }
        }
        return new ArrayList<>(columns);
    }

    private List<Map<String, String>> rows(Object value, String path, int cap)
    {
        List<Map<String, String>> rows = new ArrayList<>();
        if (!isWanted(path) || value instanceof List<?> list && list.isEmpty())
        {
            rows.add(new HashMap<>());
        }
        else if (value instanceof Map<?, ?> map)
        {
            rows.add(new HashMap<>());
            for (Map.Entry<?, ?> entry : map.entrySet())
            {
                List<Map<String, String>> sub = rows(entry.getValue(), join(path, String.valueOf(entry.getKey())), cap);
                if (sub.size() == 1)
                {
                    rows.forEach(row -> row.putAll(sub.get(0)));
                    continue;
                }
                List<Map<String, String>> product = new ArrayList<>();
                for (int i = 0; i < rows.size() && product.size() < cap; i++)
                {
                    for (int j = 0; j < sub.size() && product.size() < cap; j++)
                    {
                        Map<String, String> row = new HashMap<>(rows.get(i));
                        row.putAll(sub.get(j));
                        product.add(row);
                    }
                }
                rows = product;
            }
        }
        else if (value instanceof List<?> list && !isValueList(list))
        {
            for (int i = 0; i < list.size() && rows.size() < cap; i++)
            {
                rows.addAll(rows(list.get(i), path, cap - rows.size()));
            }
        }
        else
        {
            Map<String, String> row = new HashMap<>();
            row.put(leaf(path), text(value));
            rows.add(row);
        }
        return rows;
    }

    private boolean isWanted(String path)
    {
        if (allowedNodes == null || path.isEmpty())
        {
            return true;
        }
        for (String allowed : allowedNodes)
        {
            if (allowed.equals(path) || allowed.startsWith(path + ".") || path.startsWith(allowed + "."))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isValueList(List<?> list)
    {
        return list.stream().noneMatch(e -> e instanceof Map || e instanceof List);
    }

    private static String text(Object value)
    {
        if (value == null || JSONObject.NULL.equals(value))
        {
            return "";
        }
        if (value instanceof List<?> list)
        {
            return new JSONArray(list).toString();
        }
        if (value instanceof BigDecimal number)
        {
            return number.toPlainString();
        }
        if ((value instanceof Double || value instanceof Float) && Double.isFinite(((Number) value).doubleValue()))
        {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    private static String join(String path, String key)
    {
        return path.isEmpty() ? key : path + "." + key;
    }

    private static String leaf(String path)
    {
        return path.isEmpty() ? "value" : path;
    }
}
