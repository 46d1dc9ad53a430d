/*
 * Reads settings for one file import from a per-module JSONObject, the same object held in a data
 * source's FTPMODULES array. getModuleId, getImportType and getFileImportParams let errors
 * propagate. Most other getters catch JSONException and fall back to a fixed default: an empty
 * string, null, false, 0 or true, depending on the getter. getFileImportParams builds the string
 * parameter map for an import from ZOHO_-prefixed keys, then adds a few renamed or encoded
 * entries.
 */
package com.zoho.agent.datasource.ftp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FTPModule implements FTPConstants 
{
   private static final Logger LOGGER = Logger.getLogger(FTPModule.class.getName());
   /**
    * Prefix that selects which keys getFileImportParams copies across unchanged.
    */
   private static final String ZOHO = "ZOHO_";

   private final JSONObject dataSourceObject;

   public FTPModule(final JSONObject dataSourceObject) 
   {
      this.dataSourceObject = dataSourceObject;
   }

   public JSONObject getFTPFileDataSourceObject() 
   {
      return dataSourceObject;
   }

   public Long getModuleId() throws Exception 
   {
       // Throws if OBJID is missing or not numeric; there is no fallback default.
       return this.dataSourceObject.getLong("OBJID");
   }

   public String getSourceFilePath() 
   {
      try 
      {
          // A missing or unreadable path gives an empty string, while getSourceFileType gives null
          // in the same case.
          return this.dataSourceObject.getString("FILEPATH");
      } 
      catch (JSONException e) 
      {
         LOGGER.log(Level.SEVERE, "Error occurred while fetching the filepath", e);

         return "";
      }
   }

   public String getSourceFileType() 
   {
		try 
		{
		  return this.dataSourceObject.getString("FILETYPE");
		} 
		catch (JSONException e) 
		{
		    LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting FileType", e.getMessage());
		
		    return null;
		}
   }

   public String getImportType() throws Exception 
   {
   	   return this.dataSourceObject.getString("ZOHO_IMPORT_TYPE");
   }

   /**
    * Every key starting with ZOHO_ is copied as its string form; other keys (OBJID, ALLOWEDNODES,
    * ...) may hold numbers, arrays or objects.
    */
   public Map<String, String> getFileImportParams() throws Exception 
   {
      Map<String, String> importParams = new HashMap<>();

      Iterator<String> it  = this.dataSourceObject.keys();

      while (it.hasNext()) 
      {
         String key   = it.next();
         // optString returns the text form of non-string values, so a number 5 becomes "5".
         String value = this.dataSourceObject.optString(key);

         // The prefix test is case-sensitive, so a key such as "zoho_x" is not copied.
         if (value != null && key.startsWith(ZOHO)) 
         {
            importParams.put(key, value);
         }
      }
      
      // These checks run after the loop, so a renamed entry overwrites any ZOHO_-prefixed key of
      // the same name that was copied above. MATCHINGCOLS is skipped when it equals the empty
      // string.
      if(this.dataSourceObject.has("MATCHINGCOLS") && this.dataSourceObject.get("MATCHINGCOLS") != null && !"".equals(this.dataSourceObject.get("MATCHINGCOLS"))) 
      {
    	 importParams.put("ZOHO_MATCHING_COLUMNS", this.dataSourceObject.getString("MATCHINGCOLS"));
      }

      if(this.dataSourceObject.has("CANADDNEWCOLUMN") && this.dataSourceObject.get("CANADDNEWCOLUMN") != null) 
      {
         // If getString rejects the value, the exception leaves the method and no map is returned.
         importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", this.dataSourceObject.getString("CANADDNEWCOLUMN"));
      }

      if(this.dataSourceObject.has("FIRSTROWISFIELDS") && this.dataSourceObject.get("FIRSTROWISFIELDS") != null) 
      {
         importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", this.dataSourceObject.getString("FIRSTROWISFIELDS"));
      }
      
      // The loop has already copied ZOHO_LOCAL_TABLE_CONFIG raw; this step replaces it with its
      // URL-encoded UTF-8 form, so "a b" becomes "a+b".
      if(this.dataSourceObject.has("ZOHO_LOCAL_TABLE_CONFIG") && this.dataSourceObject.getString("ZOHO_LOCAL_TABLE_CONFIG") != null){
    	  importParams.put("ZOHO_LOCAL_TABLE_CONFIG", URLEncoder.encode(this.dataSourceObject.getString("ZOHO_LOCAL_TABLE_CONFIG"),StandardCharsets.UTF_8));
      }
      return importParams;
   }

   /**
    * Returns null when REPORTSTABLENAME is absent or unreadable.
    */
   public String getTableNameInReports() 
   {
      try 
      {
          return this.dataSourceObject.getString("REPORTSTABLENAME");
      } 
      catch (JSONException e) 
      {
         LOGGER.log(Level.SEVERE, "Error occurred while fetching the reports table name", e);
      
         return null;
      }
   }

   /**
    * Has three outcomes: false when the key is absent, the stored value when present, and null
    * when the value is not boolean-like. Unboxing the result without a null check can therefore
    * throw.
    */
   public Boolean getRetainColumns()
   {
		 try
		 {
			 if(this.dataSourceObject.has("RETAIN_COLNAMES"))
			 {
			    return this.dataSourceObject.getBoolean("RETAIN_COLNAMES");
			 }
			 else
			 {
			    return false;
			 }
		 }
		 catch (JSONException je)
		 {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting RetainColumns ::: ", je.getMessage());
	
			return null;
		 }
    }

   public String getSelectedSheetName()
   {
	    try
		{
	    	if(this.dataSourceObject.has("SHEETNAME"))
			{
				return this.dataSourceObject.getString("SHEETNAME");
			}
			else
			{
				return null;
			}
		}
		catch (JSONException je)
		{
		   LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting RetainColumns ::: ", je.getMessage());

		   return null;
		}
   }
	
   /**
    * Returns 0 both when SHEETNO is absent and when it cannot be read, so a stored 0 cannot be
    * told apart from either case.
    */
   public int getSelectedTableNumber()
   {
	    try
		{
	    	if(this.dataSourceObject.has("SHEETNO"))
			{
				return this.dataSourceObject.getInt("SHEETNO");
			}
			else
			{
				return 0;
			}
		}
		catch (JSONException je) 
		{
		   LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting selected table number ::: ", je.getMessage());

		   return 0;
		}
   }
	
   /**
    * Returns null when the key is absent or its value cannot be read as a string.
    */
   public String getPdfTableNameValue()
   {
	    try
		{
	    	if(this.dataSourceObject.has("PDF_TABLENAME_VALUE"))
			{
				return this.dataSourceObject.getString("PDF_TABLENAME_VALUE");
			}
			else
			{
				return null;
			}
		}
		catch (JSONException je)
		{
		   LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting PDF table name value ::: ", je.getMessage());

		   return null;
		}
   }
	
   public String getPdfPageNameValue()
   {
	    try
		{
	    	if(this.dataSourceObject.has("PDF_PAGENAME_VALUE"))
			{
				return this.dataSourceObject.getString("PDF_PAGENAME_VALUE");
			}
			else
			{
				return null;
			}
		}
		catch (JSONException je)
		{
		   LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting PDF table name value ::: ", je.getMessage());

		   return null;
		}
   }
   
   /**
    * Defaults to true both when the key is absent and when its value is not boolean-like, the
    * opposite default to getRetainColumns.
    */
   public Boolean getHiddenRows()
   {
		 try
		 {
			 if(this.dataSourceObject.has("SHOWHIDDENROWS"))
			 {
				return this.dataSourceObject.getBoolean("SHOWHIDDENROWS");
			 }
		  }
		 catch (JSONException je) 
		 {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting hidden rows check ::: ", je.getMessage());
		 }
		 return true;
   }
   
   /**
    * Uses the same default of true as getHiddenRows for an absent or unreadable SHOWHIDDENCOLS.
    */
   public Boolean getHiddenCols()
   {
		 try
		 {
			 if(this.dataSourceObject.has("SHOWHIDDENCOLS"))
			 {
				return this.dataSourceObject.getBoolean("SHOWHIDDENCOLS");
			 }
		  }
		 catch (JSONException je) 
		 {
			LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting hidden columns check ::: ", je.getMessage());
		 }
		 return true;
   }

   public ArrayList<String> getAllowedNodes() 
   {
      try 
      {
          // Returns null when ALLOWEDNODES is absent, while an empty array gives an empty list.
          if (!this.dataSourceObject.has("ALLOWEDNODES")) 
          {
              return null;
          }

          final ArrayList<String> allowedNodes = new ArrayList<String>();
          final JSONArray arrayNodes = this.dataSourceObject.getJSONArray("ALLOWEDNODES");

          for(int i=0; i<arrayNodes.length(); i++) 
          {
              allowedNodes.add(arrayNodes.getString(i));
          }

          return allowedNodes;
      } 
      catch (Exception je) 
      {
   	     LOGGER.log(Level.SEVERE, "Error Occurred while getting Allowed nodes ::: ", je.getMessage());

         return null;
      }
   }
	
   /**
    * Returns null when NODEDISPMAP is absent, and also when any value cannot be read as a string,
    * which discards entries already collected.
    */
   public Map<String, String> getNodeDispMap() 
   {
      try 
      {
          if (!this.dataSourceObject.has("NODEDISPMAP")) 
          {
              return null;
          }
         
          final HashMap<String, String> nodeMap = new HashMap<String, String>();
		  final JSONObject nodesObj = this.dataSourceObject.getJSONObject("NODEDISPMAP");

		  Iterator<String> keys = nodesObj.keys();

		  while(keys.hasNext())
		  {
		     String key = keys.next();

		     nodeMap.put(key, nodesObj.getString(key));
		  }

          return nodeMap;
      } 
      catch (Exception je) 
      {
	     LOGGER.log(Level.SEVERE, "Error Occurred while getting NodeDisplayMap ::: ", je.getMessage());

         return null;
      }
   }

   public boolean getIsFromScheduleCheck()
   {
	  try
	  {
	     // Short-circuiting means getBoolean only runs when the key exists; a value that is not
	     // boolean-like is logged and treated as false.
	     return this.dataSourceObject.has("ISFROMSCHEDULE") && this.dataSourceObject.getBoolean("ISFROMSCHEDULE");
      }
      catch(Exception e)
      {
	     LOGGER.log(Level.SEVERE, "Exception Occurred while getting ISFROMSCHEDULE check ::: ", e.getMessage());

		 return false;
	  }
   }
}
