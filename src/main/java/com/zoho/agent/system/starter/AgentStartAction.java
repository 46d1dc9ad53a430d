/*
 * Runs as a small command-line helper before agent start-up. Constructing it restores drivers.json
 * from its temp copy if needed and makes sure heapMemory.conf holds at least the computed optimal
 * heap size. main then takes a command from args[0] and writes the classpath, the heap size or the
 * default port into a one-line text file under the agent home. Paths are based on the agent.home
 * system property, or on the working directory when it is unset.
 */
package com.zoho.agent.system.starter;

import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;
import com.zoho.agent.utils.MemoryConfigUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AgentStartAction {

    public AgentStartAction() {
        File file = new File(AGENT_DRIVERS_CP_FILE);
        File tempFile = new File(TEMP_FILE_PATH);
        // A leftover temp file is promoted only when drivers.json itself is missing; an existing
        // drivers.json is never replaced.
        if (!file.exists() && tempFile.exists()) {
            if (tempFile.renameTo(file)) {
                FileUtil.deleteFileIfExists(tempFile);
            }
        }
        try {
            createHeapMemoryFile();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while creating heap memory file", e);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AgentStartAction.class.getName());
    /**
     * With no agent.home property, Paths.get("") resolves to the process working directory.
     */
    private static final String HOME_PATH = (System.getProperty("agent.home") != null ? System.getProperty("agent.home") : Paths.get("").toAbsolutePath().toString());
    private static final String CONF_PATH = HOME_PATH + File.separator + "conf";
    private static final String TEMP_FILE_PATH = CONF_PATH + File.separator + "drivers_temp.json";
    private static final String AGENT_DRIVERS_CP_FILE = CONF_PATH + File.separator + "drivers.json";
    private static final String AGENT_HEAP_MEMORY_CONF = CONF_PATH + File.separator + "heapMemory.conf";
    private static final String AGENT_CONFIG_FILE = CONF_PATH + File.separator + "serveragent.config";
    private static final String CLASSPATH = "classpath";
    private static final String HEAP_MEMORY = "HEAPMEMORY";
    private static final String DEFAULT_AGENT_PORT = "DEFAULT_AGENT_PORT";

    private static final String GET_CLASS_LIST = "getClassList";
    private static final String GET_HEAP_MEMORY = "getHeapMemory";
    private static final String GET_DEFAULT_AGENT_PORT = "getDefaultAgentPort";

    public static void main(String[] args) {

        AgentStartAction agentStartAction = new AgentStartAction();
        // An empty args array throws here. An unknown command does nothing beyond the
        // constructor's file work.
        switch (args[0]) {
            case GET_CLASS_LIST:
                agentStartAction.getClassPath();
                break;
            case GET_HEAP_MEMORY:
                agentStartAction.getHeapMemory();
                break;
            case GET_DEFAULT_AGENT_PORT:
                agentStartAction.getDefaultAgentPort();
                break;
        }
    }

    private void createHeapMemoryFile() throws IOException {
        File configFile = new File(AGENT_HEAP_MEMORY_CONF);
        Properties properties = new Properties();

        int optimalHeapSize = MemoryConfigUtil.calculateOptimalHeapSize();
        LOGGER.log(Level.INFO, "Calculated optimal heap memory: {0} MB based on system resources", optimalHeapSize);

        if (configFile.exists()) {
            Properties existingProps = AgentUtils.readPropertyFile(AGENT_HEAP_MEMORY_CONF);
            if (existingProps != null) {
                properties.putAll(existingProps);
            }
        } else {
            // A newly created empty file gives a heap value of 0 below, so the optimal size is
            // always written to it.
            configFile.createNewFile();
        }

        String currentHeapValue = properties.getProperty(HEAP_MEMORY);
        int currentHeapSize = parseHeapSize(currentHeapValue);

        // The configured heap is only ever raised. For example, if the optimum is 2048, a stored
        // 1024 becomes 2048, while a stored 4096 is kept.
        if (currentHeapSize < optimalHeapSize) {
            LOGGER.log(Level.INFO, "Updating heap memory from {0} MB to {1} MB", new Object[]{currentHeapSize, optimalHeapSize});
            properties.setProperty(HEAP_MEMORY, String.valueOf(optimalHeapSize));
            AgentUtils.writePropertyFile(AGENT_HEAP_MEMORY_CONF, properties);
        } else {
            LOGGER.log(Level.INFO, "Heap memory configuration is already optimal: {0} MB", currentHeapSize);
        }
    }

    private int parseHeapSize(String value) {
        try {
            // A missing or non-numeric value counts as 0 so that it is always replaced by the
            // optimum.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Invalid heap memory value found in config: {0}. Defaulting to 0.", value);
            return 0;
        }
    }

    private void getClassPath() {
        try (FileReader fileReader = new FileReader(AGENT_DRIVERS_CP_FILE)) {
            StringBuilder finalClassList = new StringBuilder();
            JSONObject data = (JSONObject) new JSONParser().parse(fileReader);
            JSONArray classList = (JSONArray) data.get(CLASSPATH);

            for (Object cls : classList) {
                // Every entry is followed by a colon, so ["a.jar","b.jar"] becomes "a.jar:b.jar:"
                // with a trailing separator.
                finalClassList.append(cls).append(":");
            }

            writeDataToTempFile(String.valueOf(finalClassList), HOME_PATH + File.separator + "classpath.txt");

        } catch (IOException | ParseException e) {
            LOGGER.log(Level.SEVERE, "Error Occured while getting classpath :: {0}", e.getMessage());
        }
    }

    private void getHeapMemory(){
        // The value defaults to 1024 when the key is missing. If the file cannot be read,
        // requireNonNull throws and no output file is written.
        writeDataToTempFile(Objects.requireNonNull(AgentUtils.readPropertyFile(AGENT_HEAP_MEMORY_CONF)).getProperty(HEAP_MEMORY ,"1024"), HOME_PATH + File.separator + "HEAPMEMORY.txt");
    }

    private void getDefaultAgentPort(){
        writeDataToTempFile(Objects.requireNonNull(AgentUtils.readPropertyFile(AGENT_CONFIG_FILE)).getProperty(DEFAULT_AGENT_PORT ,"8788"), HOME_PATH + File.separator + "DEFAULT_AGENT_PORT.txt");
    }

    private void writeDataToTempFile(String value, String filePath) {
        File file = new File(filePath);
        // Any old output is deleted first, so a failed write leaves no file rather than a stale
        // value. println adds a trailing line separator after the value.
        FileUtil.deleteFileIfExists(file);

        try (PrintWriter out = new PrintWriter(file)) {
            out.println(value);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occured while writing classpath or heap size to file :: {0}", ex.getMessage());
        }
    }
}
