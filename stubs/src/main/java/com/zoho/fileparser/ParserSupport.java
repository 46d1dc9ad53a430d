/* Helper of the file-parser stand-ins: size limits, file extensions, and turning failures into parser error codes. */
package com.zoho.fileparser;

import com.zoho.fileparser.exception.ZFileParserErrorCode;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;

public final class ParserSupport
{
    private ParserSupport()
    {
    }

    public static ZFileParserException fail(ZFileParserErrorCode code, Throwable cause, Object... valsToReplace)
    {
        return new ZFileParserException(code, valsToReplace, cause);
    }

    /** A limit of zero or less means no limit. */
    public static void checkSize(long size, long maxSize)
    {
        if (maxSize > 0 && size > maxSize)
        {
            throw fail(ZFileParserErrorCode.FILE_SIZE_EXCEEDED, null, maxSize);
        }
    }

    public static File existingFile(String path, long maxSize)
    {
        File file = new File(path);
        if (!file.isFile())
        {
            throw fail(ZFileParserErrorCode.FILE_READ_ERROR, new FileNotFoundException(path), file.getName());
        }
        checkSize(file.length(), maxSize);
        return file;
    }

    public static String extension(String path)
    {
        String name = path == null ? "" : new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** Maps any failure to a parser exception; one that already is one is returned as it is. */
    public static ZFileParserException map(Throwable e, Object... valsToReplace)
    {
        if (e instanceof ZFileParserException)
        {
            return (ZFileParserException) e;
        }
        for (Throwable t = e; t != null; t = t.getCause())
        {
            if (t.getMessage() != null && t.getMessage().contains("Zip bomb"))
            {
                return fail(ZFileParserErrorCode.ZIP_BOMB_DETECTED, e, valsToReplace);
            }
        }
        if (e instanceof FileNotFoundException || e instanceof NoSuchFileException)
        {
            return fail(ZFileParserErrorCode.FILE_READ_ERROR, e, valsToReplace);
        }
        return fail(ZFileParserErrorCode.INVALID_FILE_FORMAT, e, valsToReplace);
    }

    /** Wraps a stream so that reading more than maxSize bytes fails with FILE_SIZE_EXCEEDED. */
    public static InputStream limit(InputStream in, long maxSize)
    {
        return new FilterInputStream(in)
        {
            private long count;

            @Override
            public int read() throws IOException
            {
                int b = super.read();
                if (b >= 0)
                {
                    checkSize(++count, maxSize);
                }
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException
            {
                int n = super.read(buf, off, len);
                if (n > 0)
                {
                    count += n;
                    checkSize(count, maxSize);
                }
                return n;
            }
        };
    }
}
