/* Stand-in for the FTP connector library used by the agent: everything needed to open one connection, put together by a builder. */
package com.zoho.ftp.connection;

import com.zoho.ftp.constants.ZFTPConnectionConstants.FTPConnectionType;
import com.zoho.ftp.util.FTPConnectionDetails;

public final class FTPConnectionContext
{
    private final FTPConnectionDetails details;
    private final FTPConnectionType type;
    private final FTPConnectionProperties properties;

    private FTPConnectionContext(Builder builder)
    {
        this.details = builder.details;
        this.type = builder.type;
        this.properties = builder.properties;
    }

    public static Builder builder(FTPConnectionDetails details)
    {
        return new Builder(details);
    }

    public FTPConnectionDetails getDetails()
    {
        return details;
    }

    public FTPConnectionType getType()
    {
        return type;
    }

    public FTPConnectionProperties getProperties()
    {
        return properties;
    }

    public static final class Builder
    {
        private final FTPConnectionDetails details;
        private FTPConnectionType type = FTPConnectionType.FTP;
        private FTPConnectionProperties properties = new FTPConnectionProperties(0, 0, 0, 0, 0);

        private Builder(FTPConnectionDetails details)
        {
            this.details = details;
        }

        public Builder type(FTPConnectionType type)
        {
            this.type = type;
            return this;
        }

        public Builder properties(FTPConnectionProperties properties)
        {
            this.properties = properties;
            return this;
        }

        public FTPConnectionContext build()
        {
            if (details == null)
            {
                throw new IllegalStateException("FTP connection details are required");
            }
            return new FTPConnectionContext(this);
        }
    }
}
