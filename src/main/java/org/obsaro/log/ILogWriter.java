package org.obsaro.log;

/**
 * Sink for log text; implementations decide on timestamps and whether clear or flush do anything.
 */
public interface ILogWriter {
   /**
    * writes given msg to log file.
    * 
    * @param msg :
    *           the String that should be written
    */
   public void write(String msg);

   /**
    * clears log. Warning! This will delete all previous log messages.
    */
   public void clear();
   
   /**
    * flushes the pending logging  
    */
   public void flush();
}
