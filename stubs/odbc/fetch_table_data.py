#!/usr/bin/python3
"""Stand-in for the agent's ODBC/OLEDB fetch programs (lib/binaryFiles/odbc/FetchTableData,
FetchOdbcData, FetchTableMeta and lib/binaryFiles/oledb/FetchOledbData): reads the AES-encrypted
JSON input the agent hands over (key and IV, Base64, in BINARY_JSONFILE_KEY / BINARY_JSONFILE_IV),
runs the query or metadata lookup through real ODBC (pyodbc on unixODBC) with CONNECTIONSTR, and
writes the CSV to CSVFILE and the JSON response (STATUS, RESPONSE) to JSONFILE.

Usage: fetch_table_data.py data|meta INPUT_FILE  (a TASKNAME of FETCHTABLEMETA selects meta).
"""
import base64
import csv
import datetime
import json
import os
import sys

import pyodbc
from cryptography.hazmat.primitives import padding
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes


def read_input(path):
    key = base64.b64decode(os.environ["BINARY_JSONFILE_KEY"])
    iv = base64.b64decode(os.environ["BINARY_JSONFILE_IV"])
    with open(path, "rb") as f:
        decryptor = Cipher(algorithms.AES(key), modes.CBC(iv)).decryptor()
        padded = decryptor.update(f.read()) + decryptor.finalize()
    unpadder = padding.PKCS7(128).unpadder()
    return json.loads((unpadder.update(padded) + unpadder.finalize()).decode("utf-8"))


def opt(params, key):
    value = params.get(key)
    return None if value in (None, "", "None") else value


def rows_as_dicts(cursor):
    names = [d[0].upper() for d in cursor.description]
    return [dict(zip(names, [None if v is None else str(v) for v in row])) for row in cursor.fetchall()]


def text(value, date_format):
    if value is None:
        return ""
    if date_format and isinstance(value, (datetime.date, datetime.datetime)):
        return value.strftime(date_format)
    if isinstance(value, (bytes, bytearray)):
        return "0x" + value.hex().upper()
    return str(value)


def fetch_data(params, connection):
    cursor = connection.cursor()
    cursor.execute(params["QUERY"])
    date_format = opt(params, "DATEFORMAT")
    sample = str(params.get("ISSAMPLE", "false")).lower() == "true"
    limit = int(params.get("SAMPLEROWCOUNT", 0) or 0) if sample else 0
    count = 0
    with open(params["CSVFILE"], "w", newline="", encoding="utf-8") as f:
        writer = csv.writer(f)
        writer.writerow([d[0] for d in cursor.description])
        while not limit or count < limit:
            rows = cursor.fetchmany(min(1000, limit - count) if limit else 1000)
            if not rows:
                break
            for row in rows:
                writer.writerow([text(v, date_format) for v in row])
            count += len(rows)
    response = {"ROWCOUNT": count}
    table = opt(params, "TABLENAME")
    if sample and table:
        lookups = connection.cursor().foreignKeys(foreignTable=table, foreignSchema=opt(params, "SCHEMANAME"))
        response["METADATA"] = rows_as_dicts(lookups)
    return response


def fetch_meta(params, connection):
    cursor = connection.cursor()
    fetch_type = params.get("FETCHTYPE", "TABLE")
    catalog, schema = opt(params, "CATALOG"), opt(params, "SCHEMAPATTERN")
    table, column = opt(params, "TABLENAMEPATTERN"), opt(params, "COLUMNNAMEPATTERN")
    if fetch_type == "TABLE":
        cursor.tables(table=table, catalog=catalog, schema=schema, tableType=",".join(params.get("TYPES", ["TABLE", "VIEW"])))
    elif fetch_type == "COLUMN":
        cursor.columns(table=table, catalog=catalog, schema=schema, column=column)
    elif fetch_type == "PRIMARYKEYS":
        cursor.primaryKeys(table, catalog=catalog, schema=schema)
    elif fetch_type == "IMPORTEDKEYS":
        cursor.foreignKeys(foreignTable=table, foreignCatalog=catalog, foreignSchema=schema)
    elif fetch_type == "EXPORTEDKEYS":
        cursor.foreignKeys(table=table, catalog=catalog, schema=schema)
    else:
        raise ValueError("Unknown FETCHTYPE " + fetch_type)
    return rows_as_dicts(cursor)


def main():
    mode, input_path = sys.argv[1], sys.argv[2]
    params = read_input(input_path)
    if params.get("TASKNAME") == "FETCHTABLEMETA":
        mode = "meta"
    try:
        connection = pyodbc.connect(params["CONNECTIONSTR"], autocommit=True)
        try:
            result = {"STATUS": "SUCCESS", "RESPONSE": fetch_meta(params, connection) if mode == "meta" else fetch_data(params, connection)}
        finally:
            connection.close()
    except Exception as e:
        result = {"STATUS": "FAILURE", "RESPONSE": str(e)}
    with open(params["JSONFILE"], "w", encoding="utf-8") as f:
        json.dump(result, f)
    return 0 if result["STATUS"] == "SUCCESS" else 1


if __name__ == "__main__":
    sys.exit(main())
