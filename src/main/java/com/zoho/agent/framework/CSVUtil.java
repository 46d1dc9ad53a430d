/*
 * Formats one ResultSet row into CSV fields through a CSVPrinter, choosing a text form per JDBC
 * column type, and builds CSVStrategy objects from delimiter, quote and comment characters.
 * writeRecordInFile only prints fields; the caller must have moved the ResultSet to a row and must
 * end the record itself.
 */
package com.zoho.agent.framework;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;

public class CSVUtil implements DBConstants,LocalDatabaseErrorCodes
{
	public static CSVStrategy getCSVStrategy(char constDelim ,char constQuote,char constComment)
		{
			return new CSVStrategy(constDelim,constQuote,constComment);
		}
		
		/**
		 * colTypes is read at the JDBC indices 1 to colCount, so it needs at least colCount + 1
		 * slots and slot 0 is never read. A null value prints as an empty field.
		 */
		public static void writeRecordInFile(int colCount ,Integer colTypes[],CSVPrinter csvPrinter,ResultSet rs) throws Exception
		{
			for(int i=1;i<=colCount;i++)
			{
				int type=colTypes[i];
				if(type==Types.VARCHAR)
					{
						String strData=rs.getString(i);
						csvPrinter.print(strData==null?"":strData);
					}
				else if(type==Types.TIMESTAMP)
				{
					String formattedDate="";
					SimpleDateFormat format ;
					// Timestamps are printed in day/month/year order with a 24-hour time.
					format =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					Timestamp t;
					try
					{
						t = rs.getTimestamp(i);
						formattedDate = t == null ? "" : format.format(t);
					}
					catch(Exception ex)
					{
						// If the driver cannot return a Timestamp, the column's text is parsed as
						// year-month-day and reformatted; text in any other layout makes parse
						// throw out of this method.
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						formattedDate = rs.getString(i) == null ? "" : format.format(df.parse(rs.getString(i)));
					}
					csvPrinter.print(formattedDate);
				}
				else if(type==Types.DATE)
				{
					String formattedDate="";
					SimpleDateFormat format;
					format =  new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					Date t;
					try
					{
						// The same format applies to DATE columns, with the same text fallback
						// when getDate throws.
						t = rs.getDate(i);
						formattedDate = t == null ? "" : format.format(t);
					}
					catch(Exception ex)
					{
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						formattedDate = rs.getString(i) == null ? "" : format.format(df.parse(rs.getString(i)));
					}
					csvPrinter.print(formattedDate);
				}
				else if(type==Types.BINARY || type==Types.VARBINARY)
				{
					String strData="";
					// Each byte becomes two hex digits, then the whole string is uppercased and
					// prefixed: bytes {10, -1} give "0x0AFF". A null value prints empty, while an
					// empty array prints "0x".
					byte data[]=rs.getBytes(i);
					if(data!=null)
					{
						StringBuilder sb = new StringBuilder();
						for (byte b : data) 
						{
							sb.append(String.format("%02x", b));
						}
						strData = "0x"+sb.toString().toUpperCase();
					}
					csvPrinter.print(strData);
				}
			
				else
					{
						String strData="";
						// All other types use the driver object's toString form.
						Object obj= rs.getObject(i);
						if(!(obj==null))
						{
							strData = obj.toString();		
						}
						csvPrinter.print(strData);
					}
				
		}
			
		
		}
	

}
