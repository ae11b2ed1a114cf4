package org.obsaro.core;

import java.beans.PropertyChangeEvent;

/**
 * STEvent is a lighweight event notification class
 */
public class STEvent extends PropertyChangeEvent
{
    /**
     * Set only through the constructors and setRollback; no other code in this class changes it.
     */
    boolean m_rollback;

    /**
     * Constructs an instance of STEvent 
     * @param source the originator of this event
     * @param propertyName the property which changed
     */
    public STEvent(Object source, String propertyName)
    {
        // Both nulls resolve to the Object/Object overload, since null cannot match the boolean
        // parameter.
        this(source, propertyName, null, null);
    }

    /**
     * Constructs an instance of STEvent 
     * @param source the originator of this event
     * @param propertyName the property which changed
     * @param rollback whether to undo this event or not
     */
    public STEvent(Object source, String propertyName, boolean rollback)
    {
        this(source, propertyName, null, null, rollback);
    }

    /**
     * Constructs an instance of STEvent
     * @param source the originator of this event
     * @param propertyName the property which changed
     * @param args the event arguments
     */
    public STEvent(Object source, String propertyName, Object[] args)
    {
        this(source, propertyName, args, false);
    }

    /**
     * Constructs an instance of STEvent
     * @param source the originator of this event
     * @param propertyName the property which changed
     * @param args the event arguments
     * @param rollback whether to undo this event or not
     */
    public STEvent(Object source, String propertyName, Object[] args, boolean rollback)
    {
            // Old and new values are always null for events that carry arguments.
            this(source, propertyName, null, null, rollback);
            // Must follow the delegated constructor: the m_args field initializer runs inside that
            // call and would otherwise reset the value to null.
            m_args = args;
    }

    /**
     * Constructs an instance of STEvent 
     * @param source the originator of this event
     * @param propertyName the property which changed
     * @param oldValue
     * @param newValue
     */
    public STEvent(Object source, String propertyName, Object oldValue, Object newValue)
    {
        this(source, propertyName, oldValue, newValue, false);
        m_rollback = false;
    }
    
    /**
     * Constructs an instance of STEvent 
     * @param source the originator of this event
     * @param propertyName the property which changed
     * @param oldValue
     * @param newValue
     * @param rollback whether to undo this event or not
     */
    public STEvent(Object source, String propertyName, Object oldValue, Object newValue, boolean rollback)
    {
        // PropertyChangeEvent supplies the source, property name and values; only the rollback
        // flag and arguments live here.
        super(source, propertyName, oldValue, newValue);
        m_rollback = rollback;
    }
  
    /**
     * Determines whether to undo this event or not
     * @return true, if this event should be undone, otherwise false 
     */
    public boolean isRollback()
    {
        return m_rollback;
    }

    /**
     * Sets the rollback property if this event
     * @param value true, if this event should be undone, otherwise false
     */
    protected void setRollback(boolean value)
    {
        m_rollback = value;
    }
    
    /**
     * Returns the arguments to the event
     * @return the arguments to the event
     */
    public Object[] getArgs()
    {
        return m_args;
    }
    
    /**
     * Null unless the event was built with an args array.
     */
    Object[] m_args = null;
}
