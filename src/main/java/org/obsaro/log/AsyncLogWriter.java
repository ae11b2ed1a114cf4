package org.obsaro.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues messages and hands them to the wrapped writer on a worker thread; at most one worker runs
 * at a time, and it exits once the queue is empty.
 */
public class AsyncLogWriter implements ILogWriter {
   /**
    * the thread writing the queued messages
    */
   private static class Logger extends Thread {
      /**
       * the surrounding instance
       */
      private final AsyncLogWriter outer;
      
      /**
       * a constructor
       * 
       * @param outer
       */
      Logger(AsyncLogWriter outer) {
          this.outer=outer;
      }
           
      /** (non-Javadoc)
       * @see java.lang.Runnable#run()
       */
      public void run() {
         // The emptiness check and clearing m_logger happen under the queue lock, so a concurrent
         // write either lands in this queue or starts a new worker.
         while(true) {
            String str;
            synchronized (outer.m_queue) {
               if (outer.m_queue.size()<=0) {
                  outer.m_logger=null;
                  // Wakes any flush() waiting for the queue to drain.
                  outer.m_queue.notifyAll();
                  break;                  
               } else {
                  str=(String)outer.m_queue.remove(0);
               }
            }
            
            // write
            outer.m_writer.write(str);

         }
      }
   }
   
   /**
    * queue
    */
   private List m_queue=new ArrayList();
   
   /**
    * the logging thread
    */
   private Logger m_logger=null;
   
   /**
    * the writer
    */
   private ILogWriter m_writer;
   
   /**
    * a constructor
    * 
    * @param writer
    */
   public AsyncLogWriter(ILogWriter writer) {
      m_writer=writer;
   }
   
   /** (non-Javadoc)
    * @see org.obsaro.log.ILogWriter#clear()
    */
   public void clear() {
      m_writer.clear();
   }

   /** (non-Javadoc)
    * @see org.obsaro.log.ILogWriter#write(java.lang.String)
    */
   public void write(String msg) {
      synchronized (m_queue) {
         m_queue.add(msg);
         // A null m_logger means no worker is running, so one is started here for the message just
         // added.
         if (m_logger==null) {
            m_logger=new Logger(this);
            m_logger.start();
         }
      }
   }

   /** (non-Javadoc)
    * @see org.obsaro.log.ILogWriter#flush()
    */
   public void flush() {
      // Loops until the queue is empty and no worker is left writing a message it took from it;
      // each wake-up from the worker rechecks both under the lock.
      while (true) {
         synchronized (m_queue) {
            if (m_queue.size()>0 || m_logger!=null) {
               if (m_logger!=null) {
                  try {
                     m_queue.wait();
                  } catch (InterruptedException e) {
                  }
               }
           } else {
              break;
           }
         }
      }
   }
}
