package com.zoho.agent.system.starter;

import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StarterPreCheckAction
{
    private static final Logger LOGGER = Logger.getLogger(StarterPreCheckAction.class.getName());

    /**
     * Deletes unwanted files from the system based on a list of file paths.
     * This method reads the file paths from a specified file, deletes them if they exist, and logs the result.
     */
    private static void deleteUnwantedFiles()
    {
        // Each line holds one path with its parts separated by commas, for example "lib,old.jar"
        // becomes lib/old.jar on Unix.
        File file = new File(AgentConstants.AGENT_UNWANTED_FILES);

        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                LOGGER.log(Level.INFO, "Deleting the unwanted files.");

                while ((line = br.readLine()) != null) {
                    String fileSeparator = File.separator;
                    // replaceAll treats its replacement as a regex replacement string, so a single
                    // backslash must be doubled to come out as one.
                    fileSeparator = fileSeparator.equals("\\") ? fileSeparator + fileSeparator : fileSeparator;
                    line = line.replaceAll(",", fileSeparator);
                    File tFile = new File(line);

                    if (tFile.exists()) {
                        FileUtil.deleteFileIfExists(tFile);
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred while deleting the unwanted files", ex);
            }
        }

        // Remove .sh files on Windows
        if (AgentUtils.isWindows()) {
            // listFiles returns null when the directory is missing or unreadable; requireNonNull
            // then throws, and nothing in this method catches it.
            Arrays.stream(Objects.requireNonNull(new File(AgentConstants.AGENT_HOME).listFiles()))
                    .filter(childFile -> childFile != null && childFile.getAbsolutePath().endsWith(".sh"))
                    .forEach(FileUtil::forceDeleteFileIfExists);

            Arrays.stream(Objects.requireNonNull(new File(AgentConstants.AGENT_BIN).listFiles()))
                    .filter(childFile -> childFile != null && childFile.getAbsolutePath().endsWith(".sh"))
                    .forEach(FileUtil::forceDeleteFileIfExists);
        } else {
            // Remove .bat and .vbs files on Unix systems
            Arrays.stream(Objects.requireNonNull(new File(AgentConstants.AGENT_HOME).listFiles()))
                    .filter(childFile -> childFile != null && (childFile.getAbsolutePath().endsWith(".bat") || childFile.getAbsolutePath().endsWith(".vbs")))
                    .forEach(FileUtil::forceDeleteFileIfExists);

            Arrays.stream(Objects.requireNonNull(new File(AgentConstants.AGENT_BIN).listFiles()))
                    .filter(childFile -> childFile != null && (childFile.getAbsolutePath().endsWith(".bat") || childFile.getAbsolutePath().endsWith(".vbs")))
                    .forEach(FileUtil::forceDeleteFileIfExists);
        }
    }

    /**
     * Updates the cacerts file with the certificates from the source cacerts file.
     * If any certificates from the source file are missing in the destination file,
     * they are added to the destination cacerts file.
     * <p>
     * If the "zcert" folder or its cacerts file doesn't exist, the source cacerts file is
     * copied there instead of being merged. Finally the zcert cacerts file is copied to the JRE.
     * </p>
     * <p>
     * The operation compares certificates from both the source and destination cacerts files,
     * and if a certificate from the source is not present in the destination, it will be added.
     * </p>
     */
    private void updateCacertsSSLCertificates() {
        File agentZcert = new File(AgentConstants.AGENT_ZCERT);
        File agentZcertCacerts = new File(AgentConstants.AGENT_ZCERT_CACERTS_FILE);
        // The path depends on the jre.home system property; when it is unset the concatenation
        // starts with "null".
        File agentJreCacerts = new File(System.getProperty("jre.home") + AgentConstants.TRUSTSTORE_PATH);

        try (FileInputStream sourCacerts = new FileInputStream(AgentConstants.AGENT_CONF_CACERTS_FILE)) {
            boolean updateRequired = true;

            // Copy the source cacerts file if the zcert folder or its cacerts file is missing
            if (!agentZcert.exists() || !agentZcertCacerts.exists()) {
                File agentConfCacerts = new File(AgentConstants.AGENT_CONF_CACERTS_FILE);
                moveCacertsFile(agentConfCacerts, agentZcertCacerts, agentZcert);
                updateRequired = false;
            }

            if (updateRequired) {
                // Open the destination certificates file for reading
                try (FileInputStream destCacerts = new FileInputStream(AgentConstants.AGENT_ZCERT_CACERTS_FILE)) {
                    // Load source and destination trust stores
                    KeyStore sourTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // The same password is used for the source, the destination and the store
                    // written back.
                    sourTrustStore.load(sourCacerts, AgentConstants.AGENT_CACERTS_PSWD);

                    KeyStore destTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    destTrustStore.load(destCacerts, AgentConstants.AGENT_CACERTS_PSWD);

                    // Fetch certificates from the source trust store
                    Enumeration<String> sourCertAliases = sourTrustStore.aliases();

                    while (sourCertAliases.hasMoreElements()) {
                        boolean certExists = false;
                        X509Certificate sourAliasCert = (X509Certificate) sourTrustStore.getCertificate(sourCertAliases.nextElement());

                        // Check if the certificate exists in the destination trust store
                        Enumeration<String> destCertAliases = destTrustStore.aliases();
                        while (destCertAliases.hasMoreElements()) {
                            X509Certificate destAliasCert = (X509Certificate) destTrustStore.getCertificate(destCertAliases.nextElement());
                            // Certificates are matched by subject DN only, so a renewed
                            // certificate with the same subject is not added.
                            if (destAliasCert.getSubjectDN().equals(sourAliasCert.getSubjectDN())) {
                                certExists = true;
                                break;
                            }
                        }

                        // Add the certificate to the destination if it doesn't exist
                        if (!certExists) {
                            // Save the updated destination trust store if a certificate was added
                            try (FileOutputStream fout = new FileOutputStream(AgentConstants.AGENT_ZCERT_CACERTS_FILE)) {
                                LOGGER.log(Level.INFO, "Updating cacerts ssl certificates");
                                // The alias is the lower-cased subject DN; adding another
                                // certificate with the same subject would replace that entry.
                                destTrustStore.setCertificateEntry(sourAliasCert.getSubjectDN().toString().toLowerCase(), sourAliasCert);
                                destTrustStore.store(fout, AgentConstants.AGENT_CACERTS_PSWD);
                            } catch (Exception ex) {
                                LOGGER.log(Level.SEVERE, "Exception in updating cacerts ssl certificate ", ex);
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Error occured while updating cacerts ", ex);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occured with zcert folder ", ex);
        }

        // Move cacerts file to the appropriate location
        moveCacertsFile(agentZcertCacerts, agentJreCacerts, agentZcert);
    }

    /**
     * Moves the cacerts file from the source location to the destination location.
     * If the "zcert" folder doesn't exist, it is created.
     * <p>
     * This method copies the cacerts file from the source to the destination and handles
     * file existence and folder creation logic.
     * </p>
     *
     * @param sourceCacerts The source cacerts file to be moved.
     * @param destCacerts The destination cacerts file.
     * @param agentZcert The "zcert" folder where the cacerts file will be stored.
     */
    private void moveCacertsFile(File sourceCacerts, File destCacerts, File agentZcert)
    {
        try {
            // Create the zcert folder if it doesn't exist
            if (!agentZcert.exists()) {
                // mkdir creates only the last directory; it fails if the parent is missing, and
                // the copy then throws.
                agentZcert.mkdir();
                LOGGER.log(Level.INFO, "Creating the zcert folder");
            }

            // Copy the cacerts file to the destination location
            Files.copy(sourceCacerts.toPath(), destCacerts.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.INFO, "Moved the cacerts file");
        } catch (Exception ex) {
            // Log error if the move operation fails
            LOGGER.log(Level.SEVERE, "Exception occured while moving the cacerts file");
        }
    }

    /**
     * Adds SSL certificates from the "zcert" folder to the trust store.
     */
    private void addSSLCertificates()
    {
        // A missing zcert folder gives null from listFiles, and the loop below then throws
        // NullPointerException.
        checkAndAddSSLCertFile(new File(AgentConstants.AGENT_ZCERT).listFiles());
    }

    /**
     * Checks for SSL certificates in the provided files or directories 
     * and adds them to the truststore if they are valid.
     * 
     * @param certFiles The array of certificate files to check and validate.
     */
    private void checkAndAddSSLCertFile(File[] certFiles)
    {
        for(File certFile : certFiles)
        {
            if(certFile.isDirectory())
            {
                checkAndAddSSLCertFile(certFile.listFiles());
            }
            else if(certFile.getName().lastIndexOf('.')>0)
            {
                String fileType = certFile.getName().substring(certFile.getName().lastIndexOf('.')+1);
                // The extension check is case-sensitive, so "CERT.PEM" is ignored. Pfx and p12
                // files are still parsed as X.509 certificates, and that fails for a PKCS#12
                // container.
                if(fileType.equals("pem")|| fileType.equals("der") || fileType.equals("crt") ||  fileType.equals("cer") || fileType.equals("pfx") || fileType.equals("p12"))
                {

                    try(FileInputStream certIn = new FileInputStream(certFile);FileInputStream trustStoreIn = new FileInputStream(System.getProperty("jre.home") + AgentConstants.TRUSTSTORE_PATH)) 
                    {
                        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certIn);
                        // An expired or not-yet-valid certificate throws here and is only logged,
                        // so it is never added.
                        cert.checkValidity(new Date());

                        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        trustStore.load(trustStoreIn,AgentConstants.AGENT_CACERTS_PSWD);
                        Enumeration<String> certAliases = trustStore.aliases();
                        boolean certExists=false;

                        while(certAliases.hasMoreElements())
                        {
                            X509Certificate trustedCert = (X509Certificate) trustStore.getCertificate(certAliases.nextElement());

                            if(cert.getSubjectDN().equals(trustedCert.getSubjectDN()))
                            {
                                certExists = true;
                                break;
                            }
                        }
                    
                        if(!certExists){
                                // The JRE truststore is read again for every certificate file, so
                                // entries added by earlier files are kept.
                                try(FileOutputStream fout = new FileOutputStream(System.getProperty("jre.home") + AgentConstants.TRUSTSTORE_PATH))
                                {
                                    LOGGER.log(Level.INFO, "Adding the ssl certificates");
                                    trustStore.setCertificateEntry(cert.getSubjectDN().toString().toLowerCase(), cert);
                                    trustStore.store(fout,AgentConstants.AGENT_CACERTS_PSWD);
                                                             
                                }
                                catch(Exception ex)
                                {
                                    LOGGER.log(Level.SEVERE,"Exception in adding the ssl certificates ",ex);
                                }
                        }  
                    }
                    catch(Exception ex)
                    {
                        LOGGER.log(Level.SEVERE, "Error occured while adding the ssl certificates ", ex );
                    }
                }
            }
        }
    }

    /**
     * Handles pre-checks for the agent starter, including operating system-specific checks
     * and certificate management. Depending on the OS, appropriate pre-checks are performed
     * and the agent may restart if necessary.
     */
    public void handleStarterPreCheckAction() {

        // Select the pre-check class based on the operating system
        StarterPreCheck starterPreCheck = AgentUtils.isWindows() ? new WindowsPreCheck() : new LinuxPreCheck();

        // Perform the pre-checks and determine if the agent needs a restart
        boolean isConfFilesMoved = starterPreCheck.moveConfFiles();
        boolean isHeapSizeUpdated =starterPreCheck.updateHeapSize();
        boolean isThreadQueueSizeUpdated= starterPreCheck.updateThreadQueueSize();

        // Restart the agent if any pre-check indicated a required restart
        if (isConfFilesMoved || isHeapSizeUpdated || isThreadQueueSizeUpdated) {
            // The cleanup and certificate steps below still run after this call unless
            // restartAgent ends the process.
            AgentUtils.restartAgent(false);
        }

        // Cleanup unwanted files after prechecks
        deleteUnwantedFiles();

        // Update the cacerts with SSL certificates
        updateCacertsSSLCertificates();

        // Merge the ssl certificates within the zcert folder with the cacerts
        addSSLCertificates();
    }
}
