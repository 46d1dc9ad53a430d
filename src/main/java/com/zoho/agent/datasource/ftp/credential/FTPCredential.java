/*
 * Keeps FTP connection settings as string entries in the inherited credMap, under fixed keys such
 * as "ftpHost" and "proxyPassword". The typed getters and setters convert on the way in and out,
 * so ports and the implicit flag are stored as text. Each String setter passes its value to
 * AgentTaskUtil.stringValidate before storing it.
 */
package com.zoho.agent.datasource.ftp.credential;

import com.zoho.agent.datasource.credential.DataSourceCredential;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentTaskUtil;

import java.util.Map;

public class FTPCredential extends DataSourceCredential
{
	public FTPCredential(AgentConstants.CredType credType)
	{
		super(credType);
	}

	public FTPCredential(Map<String,String> credMap)
	{
		super(credMap);
	}

	/**
	 * With no arguments the credential type is always CredType.FTPCredential.
	 */
	public FTPCredential()
	{
		super(AgentConstants.CredType.FTPCredential);
	}

	public String getFTPProtocol()
	{
		return credMap.get("ftpProtocol");
	}

	public void setFTPProtocol(String ftpProtocol)
	{
		AgentTaskUtil.stringValidate(ftpProtocol);
		credMap.put("ftpProtocol", ftpProtocol);
	}

	public String getFTPHost()
	{
		return credMap.get("ftpHost");
	}

	public void setFTPHost(String ftpHost)
	{
		AgentTaskUtil.stringValidate(ftpHost);
		credMap.put("ftpHost", ftpHost);
	}

	public int getFTPPort()
	{
		// The stored text is parsed on every call, so "21" gives 21, and a port that was never set
		// makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(credMap.get("ftpPort"));
	}

	public void setFTPPort(int ftpPort)
	{
		credMap.put("ftpPort", String.valueOf(ftpPort));
	}

	public void setFTPUsername(String userName)
	{
		AgentTaskUtil.stringValidate(userName);
		// The key is plain "username", with no "ftp" prefix, and getFTPUserName reads the same
		// key.
		credMap.put("username", userName);
	}

	public String getFTPUserName()
	{
		return credMap.get("username");
	}

	public String getFTPPassword()
	{
		return credMap.get("password");
	}

	public void setFTPPassword(String passWord)
	{
		AgentTaskUtil.stringValidate(passWord);
		credMap.put("password", passWord);
	}

	public boolean getIsImplicit()
	{
		// Boolean.parseBoolean gives false when the key is absent or holds anything other than
		// "true" in any letter case.
		return Boolean.parseBoolean(credMap.get("isImplicit"));
	}

	public void setIsImplicit(boolean isImplicit)
	{
		credMap.put("isImplicit", String.valueOf(isImplicit));
	}

	public String getFTPProxyHost()
	{
		return credMap.get("ftpProxyHost");
	}

	public void setFTPProxyHost(String ftpProxyHost)
	{
		AgentTaskUtil.stringValidate(ftpProxyHost);
		credMap.put("ftpProxyHost", ftpProxyHost);
	}

	public int getFTPProxyPort()
	{
		// Like getFTPPort, this throws NumberFormatException when no proxy port has been stored.
		return Integer.parseInt(credMap.get("ftpProxyPort"));
	}

	public void setFTPProxyPort(int ftpProxyPort)
	{
		credMap.put("ftpProxyPort", String.valueOf(ftpProxyPort));
	}

	public void setFTPProxyUsername(String proxyUserName)
	{
		AgentTaskUtil.stringValidate(proxyUserName);
		credMap.put("proxyUsername", proxyUserName);
	}

	public String getFTPProxyUserName()
	{
		return credMap.get("proxyUsername");
	}

	public String getFTPProxyPassword()
	{
		return credMap.get("proxyPassword");
	}

	public void setFTPProxyPassword(String proxyPassWord)
	{
		AgentTaskUtil.stringValidate(proxyPassWord);
		credMap.put("proxyPassword", proxyPassWord);
	}

}
