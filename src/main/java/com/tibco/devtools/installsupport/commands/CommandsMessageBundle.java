/*
 * Holds the localized message handles for a set of commands as public static BundleMessage fields,
 * grouped by a shared command-name prefix, plus a dotted bundle name in BUNDLE_NAME. None of the
 * fields is assigned in a declaration. The only code that runs is the static initializer at the
 * bottom, which passes this class object to MessageBundle.initializeMessages when the JVM first
 * initializes the class. Callers read the fields directly as CommandsMessageBundle.NAME. Reading
 * any of them triggers that initialization first, so callers need no explicit setup call.
 */
package com.tibco.devtools.installsupport.commands;

import com.tibco.neo.localized.BundleMessage;
import com.tibco.neo.localized.MessageBundle;

/**
 * Extending MessageBundle and passing CommandsMessageBundle.class to initializeMessages are the
 * only links between this class and the bundle machinery. Its own members are plain static fields,
 * so no instance is created or needed to use them.
 */
public class CommandsMessageBundle extends MessageBundle {

  /**
   * A static final String with a literal value is a compile-time constant. Javac copies it into
   * every class that references it, so reading BUNDLE_NAME elsewhere does not initialize this
   * class or run the static block. A change to the value only reaches callers after they are
   * recompiled. The trailing NON-NLS marker tells Eclipse not to flag the literal for
   * externalization.
   */
  public static final String BUNDLE_NAME = "com.tibco.devtools.installsupport.commands.Resources"; //$NON-NLS-1$

  /**
   * Every BundleMessage field is public, static and non-final, so any class may read or reassign
   * it. Nothing in this class assigns one. A field reads as null unless code reached from the
   * static initializer, or some other class, sets it. Each blank-line block below shares one
   * command prefix.
   */
  public static BundleMessage ADD_PRODUCT_FEATURES_COMMAND_ADDED;
  public static BundleMessage ADD_PRODUCT_FEATURES_COMMAND_ADDING;
  public static BundleMessage ADD_PRODUCT_FEATURES_COMMAND_EXECUTION_ERROR;
  public static BundleMessage ADD_PRODUCT_FEATURES_COMMAND_HELP;
  public static BundleMessage ADD_PRODUCT_FEATURES_COMMAND_INVALID_INSTALL_HOME;
  public static BundleMessage ADD_PRODUCT_FEATURES_COMMAND_INVALID_PROD_FEATURE_FILE;
  public static BundleMessage ADD_PRODUCT_FEATURES_COMMAND_MISSING_PROD_FEATURE_FILE;

  /**
   * One field per message for this prefix, in the same style as the group above. A new message for
   * the command is added as another field here.
   */
  public static BundleMessage CREATE_MACHINE_COMMAND_CREATED;
  public static BundleMessage CREATE_MACHINE_COMMAND_CREATING;
  public static BundleMessage CREATE_MACHINE_COMMAND_DESC;
  public static BundleMessage CREATE_MACHINE_COMMAND_EXECUTION_ERROR;
  public static BundleMessage CREATE_MACHINE_COMMAND_EXISTS;
  public static BundleMessage CREATE_MACHINE_COMMAND_HELP;
  public static BundleMessage CREATE_MACHINE_COMMAND_INST_DESC;
  public static BundleMessage CREATE_MACHINE_COMMAND_MISSING_INSTALL_HOME;
  
  /**
   * At 21 fields this is one of the largest groups. The suffixes show a split between progress,
   * help, error and description messages for one command.
   */
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_CREATED;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_CREATING;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_CREATING_PROV_PROPS;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_CUSTOM_PROPERTY_COMMENT;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_EXECUTION_ERROR;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_HELP;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_INSTALL_DESC;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_INVALID_COMPONENT_ID;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_INVALID_OUTPUT_FOLDER;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_INVALID_DEPENDENT_PF;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_INVALID_OUTPUT_FORMAT;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_INVALID_PROVISIONING_PROPERTY_FILE;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_INVALID_VERSION;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_MACHINE_DESC;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_MISSING_DEP;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_MISSING_OUTPUT_FOLDER;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_MISSING_OUTPUT_FORMAT;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_MISSING_PROP;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_MISSING_PROVISIONING_PROPERTY_FILE;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_MISSING_RU;
  public static BundleMessage CREATE_PRODUCT_FEATURE_COMMAND_NO_DEP_IN_RANGE;
  
  /**
   * Names in this group end in ERROR rather than EXECUTION_ERROR, unlike several neighbouring
   * groups. Code that builds or searches names by suffix must allow for both forms.
   */
  public static BundleMessage CREATE_STAGING_ZIP_COMMAND_CREATED;
  public static BundleMessage CREATE_STAGING_ZIP_COMMAND_CREATING;
  public static BundleMessage CREATE_STAGING_ZIP_COMMAND_ERROR;
  public static BundleMessage CREATE_STAGING_ZIP_COMMAND_HELP;
  public static BundleMessage CREATE_STAGING_ZIP_COMMAND_MISSING_OUTPUT_FILE;
  public static BundleMessage CREATE_STAGING_ZIP_COMMAND_MISSING_RPFS;
  public static BundleMessage CREATE_STAGING_ZIP_COMMAND_MISSING_RU;
  public static BundleMessage CREATE_STAGING_ZIP_COMMAND_NOT_RPF;
  
  /**
   * The RESULT_SUMMARY and RESULT_SUMMARY_PROPS fields are distinct members, so a caller picks one
   * by name; neither is derived from the other here.
   */
  public static BundleMessage DESCRIBE_TPCL_SHELL_COMMAND_GETTING;
  public static BundleMessage DESCRIBE_TPCL_SHELL_COMMAND_EXECUTION_ERROR;
  public static BundleMessage DESCRIBE_TPCL_SHELL_COMMAND_HELP;
  public static BundleMessage DESCRIBE_TPCL_SHELL_COMMAND_RESULT_EMPTY;
  public static BundleMessage DESCRIBE_TPCL_SHELL_COMMAND_RESULT_SUMMARY;
  public static BundleMessage DESCRIBE_TPCL_SHELL_COMMAND_RESULT_SUMMARY_PROPS;
  public static BundleMessage DESCRIBE_TPCL_SHELL_COMMAND_SHELL_TYPE;
  public static BundleMessage DESCRIBE_TPCL_SHELL_COMMAND_SHELL_VERSION_RANGE;
  public static BundleMessage DESCRIBE_TPCL_SHELL_COMMAND_SHELL_MATCH_PROP;
  

  
  /**
   * The only field with the HELP_COMMAND prefix.
   */
  public static BundleMessage HELP_COMMAND_HELP;

  /**
   * This group has no field ending in HELP, unlike the groups around it.
   */
  public static BundleMessage INST_LOC_COMMAND_EMPTY_COMPONENT_STORE_NAME;
  public static BundleMessage INST_LOC_COMMAND_MISSING_INSTALL_HOME;
  public static BundleMessage INST_LOC_COMMAND_INVALID_INSTALL_HOME;
  public static BundleMessage INST_LOC_COMMAND_INVALID_MACHINE_MODEL_LOC;

  /**
   * Suffixes here run from CREATED to INSTANTIATE_FAIL. The last two fields sit after the
   * alphabetical run of the others, so position in the block implies no meaning.
   */
  public static BundleMessage INST_PROD_SCRIPTS_COMMAND_CREATED;
  public static BundleMessage INST_PROD_SCRIPTS_COMMAND_CREATING;
  public static BundleMessage INST_PROD_SCRIPTS_COMMAND_EXECUTION_ERROR;
  public static BundleMessage INST_PROD_SCRIPTS_COMMAND_HELP;
  public static BundleMessage INST_PROD_SCRIPTS_COMMAND_INVALID_OUTPUT_FOLDER;
  public static BundleMessage INST_PROD_SCRIPTS_COMMAND_MISSING_OUTPUT_FOLDER;
  public static BundleMessage INST_PROD_SCRIPTS_COMMAND_MISSING_PROD_NAME;
  public static BundleMessage INST_PROD_SCRIPTS_COMMAND_MISSING_PROD_VERSION;
  public static BundleMessage INST_PROD_SCRIPTS_COMMAND_NO_SUCH_PRODUCT;
  public static BundleMessage INST_PROD_SCRIPTS_COMMAND_TARGET_FOLDER_EXISTS;
  public static BundleMessage INST_PROD_SCRIPTS_COMMAND_INSTANTIATE_FAIL;

  /**
   * With 26 fields this is the largest command group apart from OUTPUT_MACHINE. Renaming any field
   * breaks every caller that refers to it by name, since all are public.
   */
  public static BundleMessage INST_TPCL_SHELL_COMMAND_ADD_PROPS_CREATE_ERROR;  
  public static BundleMessage INST_TPCL_SHELL_COMMAND_CREATED;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_CREATING;  
  public static BundleMessage INST_TPCL_SHELL_COMMAND_FEATURE_XML_CREATE_ERROR;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_EXECUTION_ERROR;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_HELP;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_INVALID_MANIFEST_PROP;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_INVALID_SOURCE_JAR_FILE;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_INVALID_SOURCE_JAR_FOLDER;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_JAR_COPY_ERROR;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_MANIFEST_COPY_ERROR;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_MANIFEST_LOAD_ERROR;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_MISSING_CLASSPATH_ELT;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_MISSING_MANIFEST_PROP;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_MISSING_SHELL_NAME;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_MISSING_SHELL_TYPE;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_MISSING_SHELL_VERSION;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_MISSING_SOURCE_JAR;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_NO_ACTIVATOR_RUM;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_NO_SUCH_INSTALLATION;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_NO_SUCH_SHELL;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_ONE_OF_SOURCE_JAR_OR_FOLDER;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_PROP_COMMENT;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_PROP_CREATE_ERROR;  
  public static BundleMessage INST_TPCL_SHELL_COMMAND_TARGET_RU_EXISTS;
  public static BundleMessage INST_TPCL_SHELL_COMMAND_WARN_JARS;

  /**
   * The _STREAM and _NAME_LOCATION pairs for LAUNCHED and LAUNCHING are separate fields, so a
   * caller must pick the variant that fits the arguments it has.
   */
  public static BundleMessage LAUNCH_OSGI_COMMAND_EXECUTION_ERROR;
  public static BundleMessage LAUNCH_OSGI_COMMAND_HELP;
  public static BundleMessage LAUNCH_OSGI_COMMAND_LAUNCHED_STREAM;
  public static BundleMessage LAUNCH_OSGI_COMMAND_LAUNCHED_NAME_LOCATION;
  public static BundleMessage LAUNCH_OSGI_COMMAND_LAUNCHING_STREAM;
  public static BundleMessage LAUNCH_OSGI_COMMAND_LAUNCHING_NAME_LOCATION;
  public static BundleMessage LAUNCH_OSGI_COMMAND_LOCK_FILE_CREATE_ERROR;
  public static BundleMessage LAUNCH_OSGI_COMMAND_LOCK_FILE_LOCK_ERROR;
  public static BundleMessage LAUNCH_OSGI_COMMAND_MISSING_NAME;
  public static BundleMessage LAUNCH_OSGI_COMMAND_OSGI_RUNTIME_NOT_FOUND;
  public static BundleMessage LAUNCH_OSGI_COMMAND_STREAM_NULL;
  public static BundleMessage LAUNCH_OSGI_COMMAND_STREAM_TYPE;
  
  /**
   * Same field layout as the other single-command groups: help, progress, error and missing or
   * invalid input messages under one prefix.
   */
  public static BundleMessage MERGE_MACH_MODEL_FRAG_COMMAND_EXECUTION_ERROR;
  public static BundleMessage MERGE_MACH_MODEL_FRAG_COMMAND_HELP;
  public static BundleMessage MERGE_MACH_MODEL_FRAG_COMMAND_INVALID_FRAG;
  public static BundleMessage MERGE_MACH_MODEL_FRAG_COMMAND_MERGED;
  public static BundleMessage MERGE_MACH_MODEL_FRAG_COMMAND_MERGING;
  public static BundleMessage MERGE_MACH_MODEL_FRAG_COMMAND_MISSING_FRAG;
  public static BundleMessage MERGE_MACH_MODEL_FRAG_COMMAND_NO_SUCH_INSTALLATION;

  /**
   * The _OP fields for adding, removing and modifying sit beside the error fields under one
   * prefix; nothing in this class ties an operation to its messages beyond the name.
   */
  public static BundleMessage MODIFY_RPF_COMMAND_ADD_DEP_OP;
  public static BundleMessage MODIFY_RPF_COMMAND_ADD_MEMBER_OP;
  public static BundleMessage MODIFY_RPF_COMMAND_DEP_ALREADY_EXISTS;
  public static BundleMessage MODIFY_RPF_COMMAND_ERROR;
  public static BundleMessage MODIFY_RPF_COMMAND_HELP;
  public static BundleMessage MODIFY_RPF_COMMAND_INVALID_OPERATION;
  public static BundleMessage MODIFY_RPF_COMMAND_MACHINE_MODEL_MODIFIED;
  public static BundleMessage MODIFY_RPF_COMMAND_MEMBER_ALREADY_EXISTS;
  public static BundleMessage MODIFY_RPF_COMMAND_MISSING_OPERATION;
  public static BundleMessage MODIFY_RPF_COMMAND_MISSING_PARAM;
  public static BundleMessage MODIFY_RPF_COMMAND_MISSING_RPFID;
  public static BundleMessage MODIFY_RPF_COMMAND_MISSING_RU;
  public static BundleMessage MODIFY_RPF_COMMAND_MODIFY_RPF_OP;
  public static BundleMessage MODIFY_RPF_COMMAND_NO_SUCH_MEMBER;
  public static BundleMessage MODIFY_RPF_COMMAND_NO_SUCH_DEP;
  public static BundleMessage MODIFY_RPF_COMMAND_NO_SUCH_RU;
  public static BundleMessage MODIFY_RPF_COMMAND_NOT_RPF;
  public static BundleMessage MODIFY_RPF_COMMAND_NO_SUCH_RU_RANGE;
  public static BundleMessage MODIFY_RPF_COMMAND_REMOVE_DEP_OP;
  public static BundleMessage MODIFY_RPF_COMMAND_REMOVE_MEMBER_OP;

  /**
   * Shares the MODIFY_ prefix family with the groups above and below, but each family member keeps
   * its own full prefix, so same-suffix fields in different groups are distinct members.
   */
  public static BundleMessage MODIFY_RUNTIME_COMMAND_ADD_MEMBER_OP;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_ERROR;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_HELP;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_INVALID_OPERATION;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_MACHINE_MODEL_MODIFIED;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_MISSING_NODE_NAME;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_MISSING_OPERATION;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_MISSING_PARAM;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_MISSING_RUM;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_NO_SUCH_NODE;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_NO_SUCH_RUM;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_REMOVE_FRAMEWORK_PROP_OP;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_REMOVE_MEMBER_OP;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_RUM_ALREADY_ADDED;
  public static BundleMessage MODIFY_RUNTIME_COMMAND_SET_FRAMEWORK_PROP_OP;

  /**
   * The MEMBER_OP_LOCATION, MEMBER_OP_VERSION and MEMBER_OP_ID fields are three separate handles,
   * not one parameterized message.
   */
  public static BundleMessage MODIFY_RU_COMMAND_ADD_MEMBER_OP;
  public static BundleMessage MODIFY_RU_COMMAND_ERROR;
  public static BundleMessage MODIFY_RU_COMMAND_HELP;
  public static BundleMessage MODIFY_RU_COMMAND_INVALID_OPERATION;
  public static BundleMessage MODIFY_RU_COMMAND_MACHINE_MODEL_MODIFIED;
  public static BundleMessage MODIFY_RU_COMMAND_MEMBER_OP_LOCATION;
  public static BundleMessage MODIFY_RU_COMMAND_MEMBER_OP_VERSION;
  public static BundleMessage MODIFY_RU_COMMAND_MEMBER_OP_ID;
  public static BundleMessage MODIFY_RU_COMMAND_MISSING_MODIFY_PARAM;
  public static BundleMessage MODIFY_RU_COMMAND_MISSING_OPERATION;
  public static BundleMessage MODIFY_RU_COMMAND_MISSING_PARAM;
  public static BundleMessage MODIFY_RU_COMMAND_MISSING_RU;
  public static BundleMessage MODIFY_RU_COMMAND_MISSING_RUID;
  public static BundleMessage MODIFY_RU_COMMAND_NO_SUCH_RUM;
  public static BundleMessage MODIFY_RU_COMMAND_REMOVE_MEMBER_OP;
  public static BundleMessage MODIFY_RU_COMMAND_RUM_ALREADY_EXISTS;
  public static BundleMessage MODIFY_RU_COMMAND_UPDATE_MEMBER_OP;

  /**
   * The numbered fields are separate members with no array or index behind them. For example, a
   * caller wanting the fourth process line must name OUTPUT_MACHINE_COMMAND_PROCESS_4. Adding a
   * line means declaring a new field such as PROCESS_10. The INST, PROCESS and RUNTIME series each
   * have a _HEADER field; the RU series here has none.
   */
  public static BundleMessage OUTPUT_MACHINE_COMMAND_EXECUTION_ERROR;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_HELP;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_INST_HEADER;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_INST_1;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_INST_2;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_INST_3;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_INST_4;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_INST_5;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_INST_6;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_LISTED;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_LISTING;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_PROCESS_HEADER;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_PROCESS_1;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_PROCESS_2;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_PROCESS_3;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_PROCESS_4;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_PROCESS_5;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_PROCESS_6;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_PROCESS_7;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_PROCESS_8;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_PROCESS_9;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RUNTIME_HEADER;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RUNTIME_1;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RUNTIME_2;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RUNTIME_3;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RUNTIME_4;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RUNTIME_5;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RUNTIME_6;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RUNTIME_7;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RUNTIME_8;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RU_1;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RU_2;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RU_3;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RU_4;
  public static BundleMessage OUTPUT_MACHINE_COMMAND_RU_MEM_1;

  /**
   * The suffixes in this group match those of the ADD_PRODUCT_FEATURES group one for one,
   * including ADDED and ADDING, so callers refer to them with those exact names.
   */
  public static BundleMessage REMOVE_PRODUCT_FEATURES_COMMAND_ADDED;
  public static BundleMessage REMOVE_PRODUCT_FEATURES_COMMAND_ADDING;
  public static BundleMessage REMOVE_PRODUCT_FEATURES_COMMAND_EXECUTION_ERROR;
  public static BundleMessage REMOVE_PRODUCT_FEATURES_COMMAND_HELP;
  public static BundleMessage REMOVE_PRODUCT_FEATURES_COMMAND_INVALID_INSTALL_HOME;
  public static BundleMessage REMOVE_PRODUCT_FEATURES_COMMAND_INVALID_PROD_FEATURE_FILE;
  public static BundleMessage REMOVE_PRODUCT_FEATURES_COMMAND_MISSING_PROD_FEATURE_FILE;

  /**
   * CREATED and CREATING each have a second variant ending in _2; both pairs exist side by side,
   * and a caller chooses one by name.
   */
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_CREATED;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_CREATING;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_CREATED_2;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_CREATING_2;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_EXECUTION_ERROR;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_HELP;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_INVALID_PF_ID;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_MISSING_CONFIG_ID;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_MISSING_CONFIG_INPUT_TEMPLATE;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_MISSING_CONFIG_TYPE;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_MISSING_CONFIG_TYPE_VERSION;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_MISSING_OUTPUT_FILE;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_MISSING_PF;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_NO_INFO_FOUND;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_NOT_PF;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_PROV_ERROR;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_WRONG_NUM_IDS;
  public static BundleMessage SUBST_CLASS_PATH_COMMAND_WRONG_NUM_TEMPLATES;

  /**
   * Two operations share the SYNC_COMMAND prefix, ADD and REMOVE. Each has its own help, syncing,
   * synced and execution-error field.
   */
  public static BundleMessage SYNC_COMMAND_ADD_EXECUTION_ERROR;
  public static BundleMessage SYNC_COMMAND_ADD_HELP;
  public static BundleMessage SYNC_COMMAND_ADD_SYNCING;  
  public static BundleMessage SYNC_COMMAND_ADD_SYNCED;
  public static BundleMessage SYNC_COMMAND_REMOVE_EXECUTION_ERROR;
  public static BundleMessage SYNC_COMMAND_REMOVE_HELP;
  public static BundleMessage SYNC_COMMAND_REMOVE_SYNCING;  
  public static BundleMessage SYNC_COMMAND_REMOVE_SYNCED;

  static {
    // Runs once per class loader, when the class is first initialized, after all the field
    // declarations above. Because none of those declarations has an initializer, nothing later in
    // initialization can overwrite a value set during this call. Adding "= null" or any other
    // initializer to a field is safe only above this block: an initializer placed after it would
    // run later and replace the value. JVM class-initialization locking makes writes done here
    // visible to every thread that uses the class afterwards. If this call throws, the first use
    // fails with ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
    MessageBundle.initializeMessages (CommandsMessageBundle.class);
  }

}
