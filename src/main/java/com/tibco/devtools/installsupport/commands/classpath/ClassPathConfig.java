/*
 * Holds one class-path metadata resource: a name and version plus the contents of a
 * config.properties file and an optional input template, filled in by one of the two configure
 * overloads from either a directory or the entries of a zip stream. Those methods set configProps,
 * format and inputTemplate. The ID, provisioner-argument and product-feature getters read
 * configProps, so calling them before config.properties has been loaded raises a
 * NullPointerException. validate is meant to run after configuration and reports every problem as
 * a child of a single containing exception.
 */
package com.tibco.devtools.installsupport.commands.classpath;

import com.tibco.corona.models.installation.machinemodel.ReleaseUnit;
import com.tibco.corona.models.installation.machinemodel.ReleaseUnitMember;
import com.tibco.neo.exception.BaseException;
import com.tibco.neo.exception.ContainingException;
import com.tibco.neo.machine.locator.GenericResourceConfig;
import com.tibco.neo.model.types.VersionNumber;
import com.tibco.neo.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ClassPathConfig extends GenericResourceConfig
{

	private String name;
	private VersionNumber version;
	private String format;
	private Properties configProps;
	/**
	 * Raw template bytes; getInputTemplateStream wraps them in a new stream on each call, so the
	 * template can be read more than once.
	 */
	private byte[] inputTemplate;
	private static final String INPUT_TEMPLATE_FILE_PREFIX = "template.";
	private static final String CONFIG_PROP_FILE = "config.properties";
	private static final String PATH_ID_PROP = "path.id";
	private static final String PROV_PROP_ARG_PROP = "provisioner.arg";
    private static final String PFID_PROP = "productFeatureID";
	
	public ClassPathConfig(
		String name,
		VersionNumber version)
	{
		this.name = name;
		this.version = version;
	}

	public String getName()
	{
		return name;
	}

	public VersionNumber getVersion()
	{
		return version;
	}

	public InputStream getInputTemplateStream()
	{
		if(inputTemplate != null)
		{
			return new ByteArrayInputStream(inputTemplate);
		}
		return null;
	}
	
	public String getFormat()
	{
		return format;
	}
	
	public String getID()
	{
		return configProps.getProperty(PATH_ID_PROP);
	}
	
	public String getProvisionerArgs()
	{
		return configProps.getProperty(PROV_PROP_ARG_PROP);
	}

	public String getProductFeatureID()
    {
        return configProps.getProperty(PFID_PROP);
    }

	public void validate()
		throws ContainingException
	{
		// Problems are collected as children and thrown only if at least one was added, so a valid
		// config returns normally.
		ContainingException errors = new ContainingException(ClasspathMessageBundle.CLASS_PATH_CONFIG_VALIDATION_ERRORS);
		if(configProps == null)
			errors.addChild(new BaseException(ClasspathMessageBundle.CLASS_PATH_CONFIG_MISSING_PROPS));
		else
		{
			String provisionerArg = this.configProps.getProperty(PROV_PROP_ARG_PROP);
            String productFeatureID = this.configProps.getProperty(PFID_PROP);
            // either a provisioner argument or a product feature id is required
            if ((null == provisionerArg || provisionerArg.length() == 0) && (null == productFeatureID || productFeatureID.length() == 0))
                errors.addChild(new BaseException(ClasspathMessageBundle.CLASS_PATH_CONFIG_MISSING_PROV_PROP, 
                        new Object[] {PROV_PROP_ARG_PROP, PFID_PROP}));
		}
		if(errors.getChildCount() > 0)
			throw errors;
	}
	
	@Override
	public boolean configure(
		String sourceBundlePath,
		ReleaseUnit owningRU,
		ReleaseUnitMember owningRUMember,
		File resourceRoot,
		ContainingException errors)
	{
		// Returns false without adding an error when config.properties is absent, but still goes
		// on to scan for template files.
		File propFile = new File(resourceRoot, CONFIG_PROP_FILE);
		boolean success = true;
		if(!propFile.exists())
		{
			success = false;
		}
		else
		{
			FileInputStream fis = null;
			configProps = new Properties();
			try
			{
				fis = new FileInputStream(propFile);
				configProps.load(fis);
			}
			catch(Exception e)
			{
				errors.addChild(new BaseException(ClasspathMessageBundle.CLASS_PATH_CONFIG_INVALID_PROPS, new Object[] {propFile.getAbsolutePath(), sourceBundlePath},e));
				success = false;
			}
			finally
			{
				try
				{
					if(fis != null)fis.close();
				}
				catch(IOException e){}
				fis = null;
			}
		}
		for(File templateFile : resourceRoot.listFiles())
		{
			// A file such as "template.xml" matches and gives format "xml"; if several files
			// match, the last one listed overwrites format and inputTemplate.
			if(templateFile.getName().startsWith(INPUT_TEMPLATE_FILE_PREFIX))
			{
				int idx = templateFile.getName().lastIndexOf('.');
				if(idx != -1)
					format = templateFile.getName().substring(idx + 1);
				FileInputStream fis = null;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try
				{
					try
					{
						fis = new FileInputStream(templateFile);
						FileUtils.copyStream(fis, bos);
					}
					catch(Exception e)
					{
						errors.addChild(new BaseException(ClasspathMessageBundle.CLASS_PATH_CONFIG_INVALID_INPUT_TEMPLATE, new Object[] {templateFile.getAbsolutePath(), sourceBundlePath},e));
						success = false;
					}
				}
				finally
				{
					try
					{
						bos.close();
						if(fis != null)fis.close();
					}
					catch(IOException e){}
				}
				// success also reflects the properties load, so a failed config.properties read
				// keeps the template bytes from being stored, although format has already been
				// set.
				if(success)
					this.inputTemplate = bos.toByteArray();
			}
		}
		return success;
	}

	@Override
	public boolean configure(
		String sourceBundlePath,
		ReleaseUnit owningRU,
		ReleaseUnitMember owningRUMember,
		ZipInputStream zipIn,
		ZipEntry ent,
		ContainingException errors)
	{
		// Called once per zip entry; the suffix match means "meta/config.properties" is also
		// treated as the properties file.
		if(ent.getName().endsWith(CONFIG_PROP_FILE))
		{
			configProps = new Properties();
			try
			{
				// Reads from zipIn positioned at the current entry, so only that entry's bytes are
				// loaded.
				configProps.load(zipIn);
			}
			catch(Exception e)
			{
				errors.addChild(new BaseException(ClasspathMessageBundle.CLASS_PATH_CONFIG_INVALID_PROPS, new Object[] {ent.getName(), sourceBundlePath},e));
				return false;
			}
		}
		else
		{
			int idx = ent.getName().lastIndexOf('.');
			// For "dir/template.xml", idx is at the last dot and "dir/template." ends with the
			// prefix, giving format "xml"; unlike the directory variant, "mytemplate.xml" also
			// matches. Entries matching neither case are ignored and still return true.
			if(idx != -1 && ent.getName().substring(0, idx + 1).endsWith(INPUT_TEMPLATE_FILE_PREFIX))
			{
				format = ent.getName().substring(idx + 1);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try
				{
					FileUtils.copyStream(zipIn, bos);
				}
				catch(Exception e)
				{
					errors.addChild(new BaseException(ClasspathMessageBundle.CLASS_PATH_CONFIG_INVALID_INPUT_TEMPLATE, new Object[] {ent.getName(), sourceBundlePath},e));
					return false;
				}
				finally
				{
					try{bos.close();}catch(IOException e){}
				}
				inputTemplate = bos.toByteArray();
			}
		}
		return true;
	}


}
