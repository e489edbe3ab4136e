/*
 * Installs features and their plug-in bundles into the installations of a locked machine model,
 * either by adopting feature files already lying in an installation's features directory or by
 * moving them in from registered sandbox directories. Callers register release unit templates and
 * sandboxes, then call installComponents, which takes the model for update from the lock context,
 * walks every installation and flushes the model afterwards, or aborts it if a machine, I/O or
 * runtime exception escapes the loop. Errors tied to one installation, release unit or member are
 * gathered as children of one ContainingException that is thrown after the flush, so they do not
 * stop the run. Once destroyed, the context drops its lock reference and refuses further installs.
 */
package com.tibco.devtools.installsupport.commands.machine;

import com.tibco.corona.models.installation.machinemodel.Machine;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.corona.models.installation.machinemodel.TIBCOInstallation;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.machine.utilities.LockMachineContext;
import com.tibco.neo.machine.utilities.MachineUtilities;
import com.tibco.neo.model.types.ComponentID;
import com.tibco.neo.model.types.VersionNumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the lock context, the templates handed to the feature parser and the pending sandboxes;
 * outside the constructor these are read and changed only while holding this object's monitor.
 */
public class InstallComponentsContextImpl extends ContextImpl implements
        InstallComponentsContext {

    /**
     * Logger for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger( InstallComponentsContextImpl.class );

    /**
     * Empty arrays: FILES stands in for a null directory listing so the scan loop runs zero times,
     * and TEMPLATES lets toArray build a fresh array of the right type.
     */
    private static final File[] FILES = new File[ 0 ];

    private static final ReleaseUnit[] TEMPLATES = new ReleaseUnit[ 0 ];

    /**
     * Subdirectory names looked up inside each sandbox location, one for feature entries and one
     * for plug-in entries.
     */
    private static final String PATH_FEATURES = "features"; //$NON-NLS-1$

    private static final String PATH_PLUGINS = "plugins"; //$NON-NLS-1$

    /**
     * Suffix that tells a packed plug-in file apart from an unpacked plug-in directory carrying
     * the same tag name.
     */
    private static final String JAR_EXTENSION = ".jar"; //$NON-NLS-1$

    /**
     * Cleared by doDestroy; install relies on checkDestroyed having run first, so it is not
     * dereferenced after destruction.
     */
    private LockMachineContext lockContext;

    /**
     * Passed to FeatureParser.parse for every feature parsed, in the order the templates were
     * added.
     */
    private List<ReleaseUnit> templates;

    /**
     * Every sandbox ever added; install works on a copy, so this list is not emptied by an
     * install.
     */
    private List<Sandbox> sandboxes;

    /**
     * Create a new instance of this class.
     * 
     * @param utilities The machine utilities; must not be <code>null</code>.
     * @param lockContext The lock machine context; must not be
     *        <code>null</code>.
     * @throws BaseException If the new instance cannot be created.
     */
    public InstallComponentsContextImpl( MachineUtilities utilities,
            LockMachineContext lockContext ) throws BaseException {
        super( utilities );
        this.lockContext = Util.assertNotNull( lockContext, "lockContext" ); //$NON-NLS-1$
        // Both lists start empty; installComponents with no sandboxes still scans each
        // installation's features directory for unreferenced features.
        this.templates = new ArrayList<ReleaseUnit>();
        this.sandboxes = new ArrayList<Sandbox>();
    }

    /*
     * (non-Javadoc)
     * @see com.tibco.devtools.installsupport.commands.machine.
     * ContextImpl#doDestroy()
     */
    @Override
    protected void doDestroy() {
        // Only the reference is cleared; no call is made on the lock context itself.
        if( this.lockContext != null ) {
            this.lockContext = null;
        }
        super.doDestroy();
    }

    /*
     * (non-Javadoc)
     * @see com.tibco.devtools.installsupport.commands.machine.
     * InstallComponentsContext#getLockMachineContext()
     */
    public LockMachineContext getLockMachineContext() {
        synchronized( this ) {
            // Throws IllegalStateException after destroy, which is how the documented never-null
            // result holds: a destroyed context never reaches the return.
            checkDestroyed();
            return this.lockContext;
        }
    }

    /*
     * (non-Javadoc)
     * @seecom.tibco.devtools.installsupport.commands.machine.
     * InstallComponentsContext#addReleaseUnitTemplate
     * (com.tibco.corona.models.installation.machinemodel.ReleaseUnit)
     */
    public void addReleaseUnitTemplate( ReleaseUnit template ) {
        if( template == null ) {
            throw new NullPointerException( "template" ); //$NON-NLS-1$
        }
        // Both checks run before taking the monitor, so a rejected template never reaches the
        // list.
        if( template.getComponentID() == null ) {
            throw new NullPointerException( "template.componentID" ); //$NON-NLS-1$
        }
        synchronized( this ) {
            this.templates.add( template );
        }
    }

    /*
     * (non-Javadoc)
     * @seecom.tibco.devtools.installsupport.commands.machine.
     * InstallComponentsContext
     * #addSandbox(com.tibco.devtools.installsupport*
     * .commands.machine.SandboxContext, java.net.URI)
     */
    public void addSandbox( SandboxContext sandboxContext, URI installHome ) {
        if( sandboxContext == null ) {
            throw new NullPointerException( "sandboxContext" ); //$NON-NLS-1$
        }
        if( installHome == null ) {
            throw new NullPointerException( "installHome" ); //$NON-NLS-1$
        }
        // The pair is built outside the monitor; only the list append is synchronized.
        Sandbox sandbox = new Sandbox();
        sandbox.sandboxContext = sandboxContext;
        sandbox.installHome = installHome;
        synchronized( this ) {
            this.sandboxes.add( sandbox );
        }
    }

    /*
     * (non-Javadoc)
     * @seecom.tibco.devtools.installsupport.commands.machine.
     * InstallComponentsContext
     * #installComponents()
     */
    public void installComponents() throws ContainingException {
        // The monitor is held for the whole install, so concurrent addSandbox or
        // addReleaseUnitTemplate calls wait until it ends and cannot change the lists mid-run.
        synchronized( this ) {
            checkDestroyed();
            install();
        }
    }

    private void install() throws ContainingException {
        // Collector for every failure; it is thrown only if at least one child was added, so an
        // empty collector means success.
        ContainingException exception = new ContainingException(
                MachineMessageBundle.INSTALL_COMPONENTS_CONTEXT_IMPL__INSTALL_ERROR );
        try {
            // Opening the model for update comes first; if it throws BaseException or IOException,
            // the outer catch records it and nothing is flushed or aborted.
            Machine machine = this.lockContext.updateMachine();
            try {
                // Snapshots let the per-installation code remove consumed sandboxes from the copy
                // without touching the registered lists.
                ReleaseUnit[] templates = this.templates.toArray( TEMPLATES );
                List<Sandbox> sandboxes = new ArrayList<Sandbox>( this.sandboxes );
                // Installations are handled in model order, and because a consumed sandbox is
                // removed from the shared copy, a sandbox whose install home matches several
                // installations lands only in the first of them.
                for( int i = 0, imax = machine.getInstallations().size(); i < imax; i++ ) {
                    TIBCOInstallation installation =
                            ( TIBCOInstallation ) machine.getInstallations().get(
                                    i );
                    install( machine,
                            installation,
                            sandboxes,
                            templates,
                            exception );
                }
                // Reached even when per-unit errors were collected, so the model keeps every unit
                // that did install and the collected errors are thrown afterwards.
                this.lockContext.flushMachine();
            } catch( BaseException cause ) {
                // Any exception escaping the loop discards the model changes before being
                // rethrown; checked ones are then caught below and recorded, while runtime ones
                // propagate unwrapped.
                this.lockContext.abortMachine();
                throw cause;
            } catch( IOException cause ) {
                this.lockContext.abortMachine();
                throw cause;
            } catch( RuntimeException cause ) {
                this.lockContext.abortMachine();
                throw cause;
            }
        } catch( BaseException cause ) {
            exception.addChild( cause );
        } catch( IOException cause ) {
            exception.addChild( cause );
        }
        if( exception.getChildCount() > 0 ) {
            // When only per-unit errors occurred, this is thrown after the model has already been
            // flushed.
            throw exception;
        }
    }

    /**
     * Install all of the files into a TIBCO installation.
     * 
     * @param machine The machine; must not be <code>null</code>.
     * @param installation The TIBCO installation; must not be
     *        <code>null</code> and must have already been loaded.
     * @param sandboxes The list of sandboxes; must not be <code>null</code>.
     * @param templates The list of release unit templates; must not be
     *        <code>null</code>.
     * @throws BaseException If machine model exceptions are present.
     * @throws IOException If an I/O exceptions are present.
     */
    private void install( Machine machine, TIBCOInstallation installation,
            List<Sandbox> sandboxes, ReleaseUnit[] templates,
            ContainingException exception ) throws BaseException, IOException {
        // The home may be null; it is only checked for being well-formed here, and a null home
        // later makes this installation take every remaining sandbox.
        URI installHome = installation.getInstallHome();
        try {
            toFile( installation, "installHome", installHome, false ); //$NON-NLS-1$
        } catch( BaseException cause ) {
            exception.addChild( cause );
            return;
        }
        // A failure on the home, features directory or plug-ins directory is recorded and this
        // whole installation is skipped, leaving the others to proceed.
        File featuresDir;
        try {
            featuresDir =
                    toFile( installation,
                            "featuresDirectory", //$NON-NLS-1$
                            installation.getFeaturesDirectory(),
                            true );
        } catch( BaseException cause ) {
            exception.addChild( cause );
            return;
        }
        File pluginsDir;
        try {
            pluginsDir =
                    toFile( installation,
                            "pluginsDirectory", //$NON-NLS-1$
                            installation.getPluginsDirectory(),
                            true );
        } catch( BaseException cause ) {
            exception.addChild( cause );
            return;
        }
        // knownFiles holds files already referenced by the model so the directory scan skips them;
        // rus holds the unique tag of every located release unit to prevent duplicates; rums
        // records member tags.
        Set<File> knownFiles = new HashSet<File>();
        Set<String> rus = new HashSet<String>();
        Set<String> rums = new HashSet<String>();
        for( int j = 0, jmax = installation.getReleaseUnits().size(); j < jmax; j++ ) {
            ReleaseUnit ru = ( ReleaseUnit ) installation.getReleaseUnits().get(
                    j );
            URI ruLocation = ru.getLocation();
            // Units without a location are neither known files nor deduplication keys, so an
            // on-disk feature with the same ID and version can still be added.
            if( ruLocation != null ) {
                File ruFile;
                try {
                    ruFile = toFile( ru, "location", ruLocation, true ); //$NON-NLS-1$
                } catch( BaseException cause ) {
                    exception.addChild( cause );
                    continue;
                }
                knownFiles.add( ruFile );
                // The unique-separator tag, not the file-name form, is the deduplication key used
                // throughout.
                rus.add( Util.toTag( ru.getComponentID(), ru.getVersion(), Util.TAG_UNIQUE_SEP ) );
                for( int k = 0, kmax = ru.getMemberBundles().size(); k < kmax; k++ ) {
                    ReleaseUnitMember rum =
                            ( ReleaseUnitMember ) ru.getMemberBundles().get( k );
                    URI rumLocation = rum.getLocation();
                    if( rumLocation != null ) {
                        File rumFile;
                        try {
                            rumFile =
                                    toFile( rum, "location", rumLocation, true ); //$NON-NLS-1$
                        } catch( BaseException cause ) {
                            exception.addChild( cause );
                            continue;
                        }
                        knownFiles.add( rumFile );
                        rums.add( Util.toTag( rum.getComponentID(),
                                rum.getVersion(),
                                Util.TAG_UNIQUE_SEP ) );
                    }
                }
            }
        }
        // listFiles gives null when the directory is missing or unreadable; sorting fixes the
        // order in which new units are appended to the model.
        File[] featuresDirFiles = featuresDir.listFiles();
        if( featuresDirFiles == null ) {
            featuresDirFiles = FILES;
        } else {
            Arrays.sort( featuresDirFiles );
        }
        for( int i = 0; i < featuresDirFiles.length; i++ ) {
            File feature = featuresDirFiles[ i ];
            // Only entries not referenced by the model are candidates, and only if the name parses
            // as a tag with both a component ID and a version; any other entry is ignored without
            // a message.
            if( !knownFiles.contains( feature ) ) {
                String ruName = feature.getName();
                if( ruName != null ) {
                    int ruEnd = Util.tagEnd( ruName, 0, ruName.length() );
                    if( ruEnd != -1 ) {
                        int ruSplit = Util.splitTag( ruName, 0, ruEnd );
                        if( ruSplit != -1 ) {
                            ComponentID ruComponentID =
                                    Util.getTagComponentID( ruName,
                                            0,
                                            ruEnd,
                                            ruSplit );
                            if( ruComponentID != null ) {
                                VersionNumber ruVersion =
                                        Util.getTagVersion( ruName,
                                                0,
                                                ruEnd,
                                                ruSplit );
                                if( ruVersion != null ) {
                                    /*
                                     * This is a feature file that is not known.
                                     */
                                    ReleaseUnit ru =
                                            FeatureParser.parse( feature,
                                                    pluginsDir,
                                                    templates );
                                    // Custom properties are merged before the tag check; that
                                    // check uses only the component ID and version, which this
                                    // does not touch.
                                    maybeHandleAdditionalProps( feature, ru );
                                    String ruTag =
                                            Util.toTag( ru.getComponentID(),
                                                    ru.getVersion(),
                                                    Util.TAG_UNIQUE_SEP );
                                    // The check uses the parsed unit's own ID and version rather
                                    // than the file name, so a renamed feature entry duplicating
                                    // an installed unit is skipped.
                                    if( !rus.contains( ruTag ) ) {
                                        for( int j = 0, jmax = ru.getMemberBundles().size(); j < jmax; j++ ) {
                                            ReleaseUnitMember rum =
                                                    ( ReleaseUnitMember ) ru.getMemberBundles().get(
                                                            j );
                                            ComponentID rumComponentID =
                                                    rum.getComponentID();
                                            VersionNumber rumVersion =
                                                    rum.getVersion();
                                            // The file-separator tag form builds the plug-in's
                                            // expected name inside the plug-ins directory.
                                            String rumTag =
                                                    Util.toTag( rumComponentID,
                                                            rumVersion,
                                                            Util.TAG_FILE_SEP );
                                            // The plug-in is sought first in the form the feature
                                            // declares and then in the other; for example, a
                                            // member with unpack false is looked for as the tag
                                            // plus .jar, and if only the bare tag exists the
                                            // member is switched to unpack true.
                                            String rumName = rumTag;
                                            if( !rum.isUnpack() ) {
                                                rumName = rumName + JAR_EXTENSION;
                                            }
                                            File rumFile =
                                                    new File( pluginsDir,
                                                            rumName );
                                            if( !rumFile.exists() ) {
                                                rumName = rumTag;
                                                if( rum.isUnpack() ) {
                                                    rumName = rumName + JAR_EXTENSION;
                                                }
                                                rumFile =
                                                        new File( pluginsDir,
                                                                rumName );
                                                if( !rumFile.exists() ) {
                                                    // When neither form exists the member keeps its
                                                    // parsed location, stays out of rums and only a
                                                    // warning is logged; the unit is still added.
                                                    if( LOG.isWarnEnabled() ) {
                                                        LOG.warn( MachineMessageBundle.INSTALL_COMPONENTS_CONTEXT_IMPL__MISSING_PLUGIN_FILE_ERROR.format( rumComponentID,
                                                                rumVersion,
                                                                rumFile.toURI(),
                                                                installation ) );
                                                    }
                                                    continue;
                                                }
                                                // Flipping the flag records the form actually found
                                                // on disk.
                                                rum.setUnpack( !rum.isUnpack() );
                                            }
                                            rums.add( rumTag );
                                            rum.setLocation( rumFile.toURI() );
                                        }
                                        // Recording the tag stops a later sandbox feature with the
                                        // same ID and version from being installed a second time.
                                        rus.add( ruTag );
                                        installation.getReleaseUnits().add( ru );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A matched sandbox is removed and the index stepped back, so the element that shifted
        // into this slot is still visited.
        for( int i = 0; i < sandboxes.size(); i++ ) {
            Sandbox sandbox = sandboxes.get( i );
            // A null installation home matches every remaining sandbox.
            if( ( installHome == null )
                    || installHome.equals( sandbox.installHome ) ) {
                /*
                 * Install all of the components in the sandbox.
                 */
                sandboxes.remove( i-- );
                SandboxContext sandboxContext = sandbox.sandboxContext;
                // Each sandbox location is expected to hold features and plugins subdirectories; a
                // missing features directory yields no features and the sandbox is still consumed.
                File sandboxDir = new File( sandboxContext.getLocation() );
                File sandboxFeaturesDir =
                        new File( sandboxDir, PATH_FEATURES );
                File sandboxPluginsDir =
                        new File( sandboxDir, PATH_PLUGINS );
                File[] sandboxFeatures = sandboxFeaturesDir.listFiles();
                int jmax =
                        sandboxFeatures != null ? sandboxFeatures.length : 0;
                for( int j = 0; j < jmax; j++ ) {
                    File ruFile = sandboxFeatures[ j ];
                    ReleaseUnit ru =
                            FeatureParser.parse( ruFile,
                                    sandboxPluginsDir,
                                    templates );
                    String ruTag =
                            Util.toTag( ru.getComponentID(), ru.getVersion(),
                                    Util.TAG_UNIQUE_SEP );
                    // A sandbox feature whose ID and version already exist in the installation is
                    // skipped and its files stay in the sandbox.
                    if( !rus.contains( ruTag ) ) {
                        rus.add( ruTag );
                        // Directories are created only when a feature actually has to be placed;
                        // the entry is handed to Util.renameTo under its own name.
                        featuresDir.mkdirs();
                        String ruFileName = ruFile.getName();
                        File ruDst = new File( featuresDir, ruFileName );
                        Util.renameTo( ruFile, ruDst );
                        // The model is pointed at the destination so the later flush records where
                        // the feature now lives.
                        ru.setLocation( ruDst.toURI() );
                        installation.getReleaseUnits().add( ru );
                        for( int k = 0, kmax =
                                ru.getMemberBundles().size(); k < kmax; k++ ) {
                            ReleaseUnitMember rum =
                                    ( ReleaseUnitMember ) ru.getMemberBundles().get(
                                            k );
                            String rumTag =
                                    Util.toTag( rum.getComponentID(),
                                            rum.getVersion(),
                                            Util.TAG_FILE_SEP );
                            File rumDstUnpacked =
                                    new File( pluginsDir, rumTag );
                            File rumDstPacked =
                                    new File( pluginsDir,
                                            rumTag + JAR_EXTENSION );
                            // An existing plug-in in the installation is reused, preferring the
                            // unpacked directory over the .jar; only when neither exists is the
                            // sandbox file taken from the location the parser gave it, keeping its
                            // file name.
                            if( rumDstUnpacked.exists() ) {
                                rum.setUnpack( true );
                                rum.setLocation( rumDstUnpacked.toURI() );
                            } else if( rumDstPacked.exists() ) {
                                rum.setUnpack( false );
                                rum.setLocation( rumDstPacked.toURI() );
                            } else {
                                URI rumLocation = rum.getLocation();
                                File srcFile = new File( rumLocation );
                                File dstFile =
                                        new File( pluginsDir, srcFile.getName() );
                                pluginsDir.mkdirs();
                                Util.renameTo( srcFile, dstFile );
                                rum.setLocation( dstFile.toURI() );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Convert the supplied URI to a file or ensure that there is no URI to
     * convert to a file.
     * 
     * @param model The model containing the URI; must not be <code>null</code>.
     * @param property The property containing the URI; must not be
     *        <code>null</code>.
     * @param uri The URI; may be <code>null</code>.
     * @param required <code>true</code> if the URI must be present;
     *        return value will be <code>null</code> otherwise.
     * @return A file corresponding to the URI.
     * @throws BaseException If the URI is not well-formed.
     */
    private static File toFile( Object model, String property, URI uri,
            boolean required ) throws BaseException {
        // model and property are used only to build error messages.
        if( model == null ) {
            throw new NullPointerException( "model" ); //$NON-NLS-1$
        }
        if( property == null ) {
            throw new NullPointerException( "property" ); //$NON-NLS-1$
        }
        // A null URI is an error only when required; otherwise null is returned.
        if( uri == null ) {
            if( required ) {
                throw new BaseException(
                        MachineMessageBundle.INSTALL_COMPONENTS_CONTEXT_IMPL__MODEL_URI_NULL_ERROR.format( model,
                                property,
                                uri ) );
            }
            return null;
        }
        try {
            // An IOException from the conversion becomes a BaseException naming the model,
            // property and URI, keeping the cause.
            return Util.toFile( uri );
        } catch( IOException cause ) {
            throw new BaseException(
                    MachineMessageBundle.INSTALL_COMPONENTS_CONTEXT_IMPL__MODEL_URI_INVALID_ERROR.format( model,
                            property,
                            uri ),
                    cause );
        }
    }

    /**
     * Reads additionalProps.txt from inside the feature entry, which can only exist when the
     * feature is a directory, and adds its keys to the unit's custom properties; a read failure is
     * printed and the unit keeps its parsed properties.
     */
    private static void maybeHandleAdditionalProps( File featureFolder,
            ReleaseUnit ru ) {
        File addPropsFile =
                new File( featureFolder, "additionalProps.txt" ); //$NON-NLS-1$
        if( addPropsFile.exists() ) {
            FileInputStream fis = null;
            try {
                Properties props = new Properties();
                fis = new FileInputStream( addPropsFile );
                props.load( fis );
                ru.getCustomProperties().putAll( props );
            } catch( IOException e ) {
                e.printStackTrace();
            } finally {
                // The stream is closed on every path that opened it; close failures are ignored.
                if( fis != null ) {
                    try {
                        fis.close();
                    } catch( IOException e ) {
                        // Ignore
                    }
                }
            }
        }
    }

    /**
     * Pairs a sandbox with the single install home it may be installed into.
     */
    private static final class Sandbox {

        /**
         * The sandbox context.
         */
        public SandboxContext sandboxContext;

        /**
         * The install home.
         */
        public URI installHome;
    }
}
