/*
 * Appends each message as one timestamped line to a named file, opening and closing the file on
 * every write so nothing stays open between calls. A null file name makes write and clear do
 * nothing. Both methods are synchronized on the instance, so a clear never interleaves with an
 * append. I/O errors are swallowed, so logging never throws to callers.
 */
package org.obsaro.log;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FileLogWriter implements ILogWriter {
   /**
    * the log file name for the log file
    */
   protected String logFileName = null;

   /**
    * a constructor
    */
   public FileLogWriter(String fileName) {
      this.logFileName = fileName;
   }

   /**
    * appends the given message with a timestamp to the log file.
    */
   public synchronized void write(String msg) {
      if (logFileName != null) {
         // open writer
         FileWriter wr = null;

         try {
            DateFormat df = new SimpleDateFormat("[dd/MMM/yyyy:HH:mm:ss]");
            df.setTimeZone(TimeZone.getDefault());
            // The true argument appends; without it each message would replace the whole file.
            wr = new FileWriter(logFileName, true);
            wr.write(df.format(new Date()) + " " + msg + System.getProperty("line.separator"));
            wr.flush();
         } catch (IOException ex) {
        } finally {
            // wr stays null when opening failed, so close is only tried on an opened writer.
            if (wr != null) {
               try {
                  wr.close();
               } catch (IOException ex) {
               }
            }
         }
      }
   }

   /**
    * Clears the log file.
    */
   public synchronized void clear() {
      if (logFileName != null) {
         try {
            // Opening without append truncates the file to zero length; writing the empty array
            // adds nothing.
            FileOutputStream in = new FileOutputStream(logFileName);
            try {
               in.write(new byte[0]);
               in.flush();
            } finally {
               try {
                  in.close();
               } catch (Exception ex) {
               }
            }
         } catch (Exception ex) {
         }
      }
   }
   
   /* (non-Javadoc)
    * @see org.obsaro.log.ILogWriter#flush()
    */
   public void flush() {
   }
}
