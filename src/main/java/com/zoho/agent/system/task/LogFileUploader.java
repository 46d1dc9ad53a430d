/*
 * Chooses the log files, writes each as one zip entry named by its file name into a zip in
 * DATA_FOLDER_PATH, posts the zip with LOGFETCHTYPE to the LOG_UPLOAD path, and deletes the zip in
 * a finally block whether the upload succeeds or not.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.system.log.LogHandler;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the agent's logs, all of them for LOGFETCHTYPE ALL and the current one otherwise, and
 * uploads the zip to the server.
 */
public class LogFileUploader extends AbstractAgentDataSender
{
    private final String logFetchType;

    public LogFileUploader(String logFetchType)
    {
        this.logFetchType = logFetchType;
    }

    @Override
    protected void transferData() throws Exception
    {
        // ALL, in any case, takes every regular file in the log folder, including older
        // generations; anything else takes only agentlog0.txt, the newest file LogHandler writes.
        File[] logs = "ALL".equalsIgnoreCase(logFetchType)
                ? new File(AgentConstants.AGENT_LOGS).listFiles(File::isFile)
                : new File[]{new File(AgentConstants.AGENT_LOGS, LogHandler.LOG_FILE_PREFIX + "0.txt")};
        // The millisecond timestamp keeps zip names apart between runs; mkdirs covers a data
        // folder not made yet.
        File zip = new File(AgentConstants.DATA_FOLDER_PATH, "logs_" + System.currentTimeMillis() + ".zip");
        zip.getParentFile().mkdirs();
        // The stream closes before the upload, so the zip is complete on disk when sent.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip)))
        {
            for (File log : logs)
            {
                zos.putNextEntry(new ZipEntry(log.getName()));
                Files.copy(log.toPath(), zos);
                zos.closeEntry();
            }
        }
        try
        {
            HashMap<String, String> params = getAgentParams(null);
            params.put("LOGFETCHTYPE", logFetchType);
            ZAClient.getInstance().sendData(url + AgentAPI.LOG_UPLOAD.getUrl(), params, zip);
        }
        finally
        {
            FileUtil.deleteFileIfExists(zip);
        }
    }
}
