/*
 * Declares the localized messages used by the machine commands as static BundleMessage fields, one
 * per message, tied to the Resources bundle named below. The static block hands the class to
 * initializeMessages when the class loads, since no field is assigned anywhere in this class.
 * Callers either pass a field to an exception constructor, as with the install error, or call
 * format on it with the values the message expects.
 */
package com.tibco.devtools.installsupport.commands.machine;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.MessageBundle;

/**
 * All supplied messages in <code>Resources.properties</code> are defined in
 * this class.
 */
public class MachineMessageBundle extends MessageBundle {

    /**
     * The bundle name.
     */
    public static final String BUNDLE_NAME =
            "com.tibco.devtools.installsupport.commands.machine.Resources"; //$NON-NLS-1$

    /**
     * Fields are grouped by prefix; these serve feature parsing failures such as a missing plug-in
     * ID or version.
     */
    public static BundleMessage FEATURE_PARSER__DOCUMENT_ELEMENT_ERROR;

    public static BundleMessage FEATURE_PARSER__PARSE_ERROR;

    public static BundleMessage FEATURE_PARSER__MATCH_ERROR;

    public static BundleMessage FEATURE_PARSER__MISSING_PLUGIN_VERSION_ERROR;

    public static BundleMessage FEATURE_PARSER__MISSING_PLUGIN_ID_ERROR;

    public static BundleMessage FEATURE_PARSER__MISSING_PLUGIN_ERROR;

    /**
     * Machine utilities messages, covering the extension registry, an existing machine and
     * deserialization checks.
     */
    public static BundleMessage MACHINE_UTILITIES__NULL_EXTENSION_REGISTRY_ERROR;

    public static BundleMessage MACHINE_UTILITIES__MACHINE_EXISTS_ERROR;

    public static BundleMessage MACHINE_UTILITIES__DESERIALIZE_NULL_ERROR;

    public static BundleMessage MACHINE_UTILITIES__DESERIALIZE_SIZE_ERROR;

    public static BundleMessage MACHINE_UTILITIES__DESERIALIZE_TYPE_ERROR;

    public static BundleMessage MACHINE_UTILITIES__DESERIALIZE_ANYTYPE_ERROR;

    /**
     * Lock context messages for locating, locking, renaming, deleting and streaming the machine
     * model file.
     */
    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__LOCATION_NOT_VALID_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__LOCATION_NOT_FOUND_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__LOCATION_NOT_FILE_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__FILE_MISSING_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__LOCK_FAILED_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__UPDATE_LOCK_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__UNLOCKED_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__LOCK_FAILED_LOCKER_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__DELETE_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__RENAME_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__SERIALIZE_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__DESERIALIZE_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__INPUT_STREAM_ERROR;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__OUTPUT_STREAM_ERROR;

    /**
     * A format for describing the lock owner rather than an error.
     */
    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__OWNER_FORMAT;

    public static BundleMessage LOCK_MACHINE_CONTEXT_IMPL__BROKEN_LOCK_ERROR;

    /**
     * Formatted with a component ID, a version, the expected file URI and the installation when a
     * feature's plug-in is found in neither form.
     */
    public static BundleMessage INSTALL_COMPONENTS_CONTEXT_IMPL__MISSING_PLUGIN_FILE_ERROR;

    /**
     * This and the next message are formatted with the model, the property name and the URI whose
     * conversion to a file failed.
     */
    public static BundleMessage INSTALL_COMPONENTS_CONTEXT_IMPL__MODEL_URI_INVALID_ERROR;

    public static BundleMessage INSTALL_COMPONENTS_CONTEXT_IMPL__MODEL_URI_NULL_ERROR;

    /**
     * Used as the top-level message of the collector exception that gathers every install failure.
     */
    public static BundleMessage INSTALL_COMPONENTS_CONTEXT_IMPL__INSTALL_ERROR;

    public static BundleMessage REMOVE_COMPONENTS_CONTEXT_IMPL__REMOVE_ERROR;

    public static BundleMessage SANDBOX_CONTEXT_IMPL__INVALID_ERROR;

    /**
     * URI validation messages, one per reason a URI cannot be turned into a file.
     */
    public static BundleMessage UTIL__URI_NOT_ABSOLUTE_ERROR;

    public static BundleMessage UTIL__URI_HAS_FRAGMENT_ERROR;

    public static BundleMessage UTIL__URI_HAS_QUERY_ERROR;

    public static BundleMessage UTIL__URI_HAS_AUTHORITY_ERROR;

    public static BundleMessage UTIL__URI_NOT_HIERARCHICAL_ERROR;

    public static BundleMessage UTIL__URI_NOT_FILE_SCHEME_ERROR;

    public static BundleMessage UTIL__URI_EMPTY_PATH_ERROR;

    public static BundleMessage UTIL__URI_TO_FILE_ERROR;

    public static BundleMessage UTIL__URI_SYNTAX_ERROR;

    public static BundleMessage UTIL__CREATE_DIRECTORY_ERROR;

    public static BundleMessage UTIL__RENAME_DST_EXISTS_ERROR;

    public static BundleMessage UTIL__RENAME_FAILED_ERROR;

    public static BundleMessage UTIL__DELETE_FAILED_ERROR;

    public static BundleMessage UTIL__URI_NULL;

    public static BundleMessage UTIL__URI_RELATIVE;

    public static BundleMessage UTIL__CANONICAL_FILE_ERROR;

    /**
     * Formats for describing release units, members, installations and machines, named in a
     * different style from the error messages above.
     */
    public static BundleMessage Util_ReleaseUnitMemberLocationFormat;

    public static BundleMessage Util_ReleaseUnitMemberFormat;

    public static BundleMessage Util_ReleaseUnitLocationFormat;

    public static BundleMessage Util_ReleaseUnitFormat;

    public static BundleMessage Util_BasicComponentInfoFormat;

    public static BundleMessage Util_BasicComponentInfoLocationFormat;

    public static BundleMessage Util_TIBCOInstallationHomeFormat;

    public static BundleMessage Util_TIBCOInstallationDescriptionFormat;

    public static BundleMessage Util_TIBCOInstallationDescriptionHomeFormat;

    public static BundleMessage Util_MachineNameFormat;

    public static BundleMessage Util_MachineFormat;

    public static BundleMessage Util_CommandUnknownError;

    public static BundleMessage Util_URISchemeException;

    /**
     * Messages for an unknown command and for usage text.
     */
    public static BundleMessage Main_UnknownCommand;

    public static BundleMessage Main_Usage;

    /* Initialize the messages. */
    static {
        // Runs once, on first use of the class, so every field is initialized before any caller
        // can format it.
        initializeMessages( MachineMessageBundle.class );
    }
}
