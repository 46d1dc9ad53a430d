package com.zoho.agent.utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets the agent keeps in its config (AES-GCM). The key is made on first use and
 * kept in the agent's conf folder.
 */
public class AgentCryptoUtil
{
    private static final Logger LOGGER = Logger.getLogger(AgentCryptoUtil.class.getName());
    private static final String KEY_FILE = AgentConstants.AGENT_CONF + File.separator + "agent.key";
    /**
     * The 12-byte GCM IV, stored at the front of each encrypted value.
     */
    private static final int IV_LENGTH = 12;
    private static SecretKey secretKey;
    /**
     * Base64 key and IV of each file encrypted by encryptFileWithRandomAESKeyAndIV, by absolute path,
     * until the fetch program that reads the file is handed them.
     */
    private static final Map<String, String[]> FILE_KEYS = new ConcurrentHashMap<>();

    private AgentCryptoUtil()
    {
    }

    /**
     * Returns Base64(IV || ciphertext || 16-byte tag). For example, 5 bytes of text give 12 + 5 +
     * 16 = 33 bytes, which is 44 Base64 characters. A null value or any failure is thrown as
     * IllegalStateException.
     */
    public static String encrypt(String plainText)
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV for every call. GCM must never reuse an IV under the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Unable to encrypt the value", ex);
        }
    }

    /**
     * Null for a null value.
     */
    public static String decrypt(String encryptedText)
    {
        if (encryptedText == null)
        {
            return null;
        }
        try
        {
            byte[] data = Base64.getDecoder().decode(encryptedText.trim());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV. The tag is checked in doFinal, so a wrong key,
            // altered data or input shorter than the IV all fail and give null.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to decrypt the value", ex);
            return null;
        }
    }

    /**
     * Synchronized, so two first callers cannot each write a key file. After the first read the
     * key is cached for the life of the process.
     */
    private static synchronized SecretKey getKey() throws Exception
    {
        if (secretKey == null)
        {
            File keyFile = new File(KEY_FILE);
            // If the key file is lost, a new key is made and values encrypted earlier can no
            // longer be decrypted; decrypt gives null for them.
            if (!keyFile.exists())
            {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                keyFile.getParentFile().mkdirs();
                Files.write(keyFile.toPath(), Base64.getEncoder().encode(generator.generateKey().getEncoded()));
            }
            // The file must hold only the Base64 text (44 characters for 256 bits). The basic
            // decoder rejects a line break.
            secretKey = new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(keyFile.toPath())), "AES");
        }
        return secretKey;
    }

    /**
     * Replaces the file's content by its AES-256-CBC (PKCS#5 padding) encryption under a new random
     * key and IV; takeFileKeyAndIV gives them, Base64 encoded, to the one that hands the file on.
     */
    public static void encryptFileWithRandomAESKeyAndIV(String filePath) throws GeneralSecurityException, java.io.IOException
    {
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        File file = new File(filePath);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        Files.write(file.toPath(), cipher.doFinal(Files.readAllBytes(file.toPath())));
        // Stored only after the file is written, so a failed write leaves no key behind.
        // Encrypting the same path again replaces the earlier key.
        FILE_KEYS.put(file.getAbsolutePath(), new String[]{Base64.getEncoder().encodeToString(key), Base64.getEncoder().encodeToString(iv)});
    }

    /**
     * The key and IV (Base64) the file was encrypted with, removed from memory; null if unknown.
     */
    public static String[] takeFileKeyAndIV(String filePath)
    {
        return FILE_KEYS.remove(new File(filePath).getAbsolutePath());
    }
}
