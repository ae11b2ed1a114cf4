package org.obsaro.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils
{
    /**
     * Deletes a file, or a folder with everything in it. A missing path is
     * ignored.
     * @param path the file or folder to delete
     * @throws IOException if something could not be deleted
     */
    public static void removeAll(String path) throws IOException
    {
        File file = new File(path);
        // listFiles gives null for a plain file or a missing path, so the loop then does nothing.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            // Children go first, because a folder can only be deleted once it is empty.
            removeAll(children[i].getPath());
        }
        // The exists check makes a missing path a no-op instead of an error.
        if (file.exists() && !file.delete())
        {
            throw new IOException("Could not delete '" + path + "'");
        }
    }

    /**
     * Copies a file, replacing the target
     * @param from the file to copy
     * @param to the copy
     * @throws IOException if the copy fails
     */
    public static void copyFile(String from, String to) throws IOException
    {
        InputStream in = new BufferedInputStream(new FileInputStream(from));
        try
        {
            // FileOutputStream truncates an existing target.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(to));
            try
            {
                for (int b; (b = in.read()) != -1;)
                {
                    out.write(b);
                }
            }
            finally
            {
                // Closing flushes the buffer, so a failing write can surface here. The input is
                // still closed afterwards.
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
}
