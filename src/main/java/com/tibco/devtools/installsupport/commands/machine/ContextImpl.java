package com.tibco.devtools.installsupport.commands.machine;

import com.tibco.neo.machine.utilities.Context;
import com.tibco.neo.machine.utilities.MachineUtilities;

/**
 * Base context with a destroyed flag. doDestroy runs at most once, and checkDestroyed lets
 * subclasses reject calls after destruction.
 */
public class ContextImpl implements Context {

    /**
     * The machine utilities.
     */
    private MachineUtilities utilities;

    /**
     * <code>true</code> if this context has been destroyed; <code>false</code>
     * otherwise.
     */
    private boolean destroyed;

    /**
     * Create a new instance of this class.
     * 
     * @param utilities The machine utilities.
     */
    public ContextImpl( MachineUtilities utilities ) {
        if( utilities == null ) {
            throw new NullPointerException( "utilities" ); //$NON-NLS-1$
        }
        this.utilities = utilities;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Runs subclass cleanup when an undestroyed context is collected. The destroyed flag keeps
        // an explicit earlier destroy from running it a second time.
        destroy();
        super.finalize();
    }

    public MachineUtilities getMachineUtilities() {
        return this.utilities;
    }

    public void destroy() {
        synchronized( this ) {
            try {
                if( !this.destroyed ) {
                    doDestroy();
                }
            } catch( Exception e ) {
                // Ignore exceptions during destruction
            } finally {
                // Set in finally, so a doDestroy that throws still marks the context destroyed and
                // is never retried.
                this.destroyed = true;
            }
        }
    }

    public boolean isDestroyed() {
        synchronized( this ) {
            return this.destroyed;
        }
    }

    /**
     * Do the real work of destroying the context. This should be overridden by
     * subclasses.
     */
    protected void doDestroy() {
    }

    /**
     * Ensures that the context has not been destroyed. Throws an instance of
     * <code>IllegalStateException</code> if the context has been destroyed;
     * otherwise does nothing.
     */
    protected void checkDestroyed() {
        synchronized( this ) {
            if( this.destroyed ) {
                throw new IllegalStateException();
            }
        }
    }
}
