package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AbstractAgentTask;
import com.zoho.agent.framework.task.intrface.AgentTask;

import java.util.Locale;
import java.util.Map;

/**
 * Base of the local file tasks: the FileDataSource travels in the task message under
 * FILEDATASOURCE, and the file type a path stands for is read from its extension.
 */
public abstract class AbstractFileTask extends AbstractAgentTask
{
	/**
	 * Keys are lowercase because lookups lowercase the extension. Tab-separated and .txt files
	 * both count as CSV. Map.ofEntries gives an immutable map and rejects duplicate keys.
	 */
	private static final Map<String, String> TYPE_BY_EXTENSION = Map.ofEntries(Map.entry("csv", "CSV"), Map.entry("tsv", "CSV"), Map.entry("txt", "CSV"),
			Map.entry("json", "JSON"), Map.entry("xml", "XML"), Map.entry("xls", "EXCEL"), Map.entry("xlsx", "EXCEL"), Map.entry("html", "HTML"),
			Map.entry("htm", "HTML"), Map.entry("pdf", "PDF"), Map.entry("sav", "STATISTICAL"), Map.entry("sas7bdat", "STATISTICAL"),
			Map.entry("parquet", "PARQUET"), Map.entry("avro", "AVRO"));

	protected AbstractFileTask(long agentId, FileDataSource fileDataSource)
	{
		super(agentId, AgentTask.TaskCategory.NORMAL_TASK);
		// Stored in the message so that a task rebuilt from it (the message-only constructor) can
		// recover the data source.
		this.taskMessage.setJSONObject("FILEDATASOURCE", fileDataSource.getFTPDataSourceObject());
	}

	protected AbstractFileTask(long agentId, long zsoId, FileDataSource fileDataSource)
	{
		super(agentId, zsoId, AgentTask.TaskCategory.NORMAL_TASK);
		this.taskMessage.setJSONObject("FILEDATASOURCE", fileDataSource.getFTPDataSourceObject());
	}

	protected AbstractFileTask(AgentTaskMessage taskMessage)
	{
		super(taskMessage);
	}

	public FileDataSource getFileDataSource()
	{
		// Wraps the stored object again on each call.
		return new FileDataSource(this.taskMessage.getJsonObject("FILEDATASOURCE"));
	}

	/**
	 * The type for the path's extension, case-insensitively; null for an unknown or missing
	 * extension, which then never matches a declared type.
	 */
	protected String getFileTypeFromPath(String filePath)
	{
		int dot = filePath.lastIndexOf('.');
		// A dot before the last slash or backslash belongs to a directory, so "dir.v2/data" gives
		// null.
		if(dot < 0 || dot < filePath.lastIndexOf('/') || dot < filePath.lastIndexOf('\\'))
		{
			return null;
		}
		// For example, "Report.XLSX" gives "EXCEL". A trailing dot leaves an empty extension,
		// which maps to nothing.
		return TYPE_BY_EXTENSION.get(filePath.substring(dot + 1).toLowerCase(Locale.ROOT));
	}
}
