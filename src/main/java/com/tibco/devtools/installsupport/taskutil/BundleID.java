package com.tibco.devtools.installsupport.taskutil;

/**
 * Represents a release unit or bundle ID.
 */
public class BundleID extends ReleaseUnitID {

}
