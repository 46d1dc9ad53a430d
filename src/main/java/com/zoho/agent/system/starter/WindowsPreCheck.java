/*
 * Prepares a Windows agent install before it starts by moving configuration files named in a JSON
 * manifest under ./conf, and by raising the wrapper.conf maximum heap when a computed optimum
 * exceeds the configured value. The two methods are independent. Each one returns true only when
 * it has changed a file on disk, and logs and returns false when it makes no change.
 */
package com.zoho.agent.system.starter;

import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.agent.utils.MemoryConfigUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class WindowsPreCheck extends StarterPreCheck {

	private static final Logger LOGGER = Logger.getLogger(WindowsPreCheck.class.getName());
	private static char commentChar    = '#';
	private static char assignChar     = '=';

	@Override
	boolean moveConfFiles() {
		// Stays false unless at least one listed file is actually moved. If a later entry fails,
		// the catch falls through to the return below, so a true set by an earlier move is kept.
		boolean restartRequired = Boolean.FALSE;
		File moveFile = new File("."+File.separator+"conf"+File.separator+"moveConfFiles.json");
		if (moveFile.exists()) {
			try (FileReader moveFileReader = new FileReader(moveFile)) {
				JSONArray data = (JSONArray) new JSONParser().parse(moveFileReader);
				for (Object entry : data) {
					JSONObject value = (JSONObject) entry;
					String fileSeparator = File.separator;
					// replaceAll reads its replacement as a pattern in which a backslash escapes
					// the next character, so on Windows the separator is doubled to emit one
					// literal backslash.
					fileSeparator = fileSeparator.equals("\\")?fileSeparator+fileSeparator:fileSeparator;
					// Manifest paths use commas between segments. For example,
					// "from":"conf,a.json" becomes ".\conf\a.json" on Windows.
					String fromPath = "."+File.separator+String.valueOf(value.get("from")).replaceAll(",", fileSeparator);
					String toPath   = "."+File.separator+String.valueOf(value.get("to")).replaceAll(",", fileSeparator);
					// A missing source is skipped silently, so running this again after a
					// completed move does nothing and reports no restart.
					if (new File(fromPath).exists()) {
						Files.move(Paths.get(fromPath),Paths.get(toPath),StandardCopyOption.REPLACE_EXISTING);
						LOGGER.log(Level.INFO, "Moved the file - {0} to {1}", new Object[]{fromPath, toPath});
						restartRequired = Boolean.TRUE;
					}
				}
			}
			catch(Exception ex) {
				// Any parse, cast or move error stops the remaining entries. Moves that already
				// happened stay in place.
				LOGGER.log(Level.SEVERE, "Error occurred while moving the conf files "+ex.getMessage());
			}
			return restartRequired;
		}
		return Boolean.FALSE;
	}

	@Override
	boolean updateHeapSize() {
		File wrapperConfFile = new File(AgentConstants.AGENT_CONF, "wrapper.conf");
		if (!wrapperConfFile.exists() || !wrapperConfFile.isFile()) {
			LOGGER.log(Level.WARNING, "wrapper.conf file not found at: {0}", wrapperConfFile.getAbsolutePath());
			return false;
		}

		// Every line is kept in memory so the file can be written back whole, with only the heap
		// line replaced.
		List<String> lines = new ArrayList<>();
		int currentHeapSize = -1;
		boolean heapPropertyFound = false;

		// Read the file and extract the current heap size using index-based parsing
		try (BufferedReader reader = new BufferedReader(new FileReader(wrapperConfFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmedLine = line.trim();
				// Check if it's the heap property line
				if (trimmedLine.startsWith("wrapper.java.maxmemory")) {
					// If the key appears more than once, the last parsable value becomes
					// currentHeapSize, but only the first occurrence is rewritten below.
					heapPropertyFound = true;
					// Use index-based approach to extract value after '='
					int index = line.indexOf('=');
					if (index > -1 && index < line.length() - 1) {
						String value = line.substring(index + 1).trim();
						try {
							currentHeapSize = Integer.parseInt(value);
						} catch (NumberFormatException ex) {
							LOGGER.log(Level.WARNING, "Invalid heap size value in wrapper.conf: {0}", value);
							currentHeapSize = -1;
						}
					}
				}
				lines.add(line);
			}
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "Failed to read wrapper.conf file", ex);
			return false;
		}

		// If heap property not found, skip the update
		if (!heapPropertyFound) {
			LOGGER.log(Level.WARNING, "{0} property not found in wrapper.conf", "wrapper.java.maxmemory");
			return false;
		}

		// If we couldn't parse the current heap size, skip the update
		if (currentHeapSize < 0) {
			LOGGER.log(Level.WARNING, "Current heap size value is invalid. Skipping update.");
			return false;
		}

		// Calculate the optimal heap size
		int optimalHeapSize = MemoryConfigUtil.calculateOptimalHeapSize();
		LOGGER.log(Level.INFO, "Current heap size: {0} MB, Optimal heap size: {1} MB",
				new Object[]{currentHeapSize, optimalHeapSize});

		// Only update if the optimal heap size is larger than the current one
		if (optimalHeapSize <= currentHeapSize) {
			LOGGER.log(Level.INFO, "Current heap size ({0} MB) is already optimal or higher. No update required.", currentHeapSize);
			return false;
		}

		// Update the heap size in the lines list
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.trim().startsWith("wrapper.java.maxmemory")) {
				// The line is rebuilt without its original spacing, e.g.
				// "wrapper.java.maxmemory=3072".
				lines.set(i, "wrapper.java.maxmemory=" + optimalHeapSize);
				LOGGER.log(Level.INFO, "Updating heap size from {0} MB to {1} MB in wrapper.conf",
						new Object[]{currentHeapSize, optimalHeapSize});
				break;
			}
		}

		// Write to temporary file first for atomic operation
		File tempFile = new File(wrapperConfFile.getParent(), "wrapper.conf.tmp");
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile, false))) {
			for (String updatedLine : lines) {
				writer.write(updatedLine);
				writer.newLine();
			}
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "Failed to write updated heap size to wrapper.conf.tmp", ex);
			FileUtil.deleteFileIfExists(tempFile);
			return false;
		}

		// Atomically replace the original file
		try {
			// REPLACE_EXISTING lets the temp file overwrite wrapper.conf. If the move fails, the
			// temp file is removed and the original stays as it was.
			Files.move(tempFile.toPath(), wrapperConfFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "Failed to atomically replace wrapper.conf", ex);
			FileUtil.deleteFileIfExists(tempFile);
			return false;
		}

		LOGGER.log(Level.INFO, "Successfully updated wrapper.conf with new heap size: {0} MB", optimalHeapSize);
		return true;
	}

}
