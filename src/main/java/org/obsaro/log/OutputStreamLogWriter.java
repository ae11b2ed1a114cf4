package org.obsaro.log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class OutputStreamLogWriter implements ILogWriter {
	/**
	 * the output stream
	 */
	protected OutputStream m_stream = null;

	/**
	 * the output stream writer
	 */
	protected Writer m_writer = null;
	
	/** 
	 * a constructor
	 * 
	 */
	public OutputStreamLogWriter(OutputStream stream) {
	    // A null stream leaves m_writer null, and write then does nothing.
	    m_stream=stream;
	    if (m_stream!=null) {
	       m_writer = new OutputStreamWriter(m_stream);
	    }
	}

	/**
	 * writes the given message with a timestamp to the stream.
	 */
	public synchronized void write(String msg) {
	   if (m_writer != null) {
		   try {
				DateFormat df = new SimpleDateFormat("[dd/MMM/yyyy:HH:mm:ss]");
				df.setTimeZone(TimeZone.getDefault());
				m_writer.write(df.format(new Date()) + " " + msg
						+ System.getProperty("line.separator"));
				// Flushed per message so output shows up immediately; IO errors are dropped.
				m_writer.flush();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Clearing is not supported for streams.
	 */
	public synchronized void clear() {
	}
	
	/* (non-Javadoc)
	 * @see org.obsaro.log.ILogWriter#flush()
	 */
	public void flush() {
	}
}
