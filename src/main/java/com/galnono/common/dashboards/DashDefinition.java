/*
 * Wraps a DashStaticDef, which holds the persisted name, id, page class name, background colour
 * and file, and index of a dashboard page, and resolves the page's Java class by reflection. Pages
 * created from a name and class get a random id and store only the class's simple name. Pages
 * restored from a static def rebuild the class from that simple name under the fixed pages
 * package. Setters do nothing while no static def is set, but getters read it directly, so one
 * must be set before any getter is used. copy clones through DashStaticDef.clone, and
 * deleteCustomFile removes the page's background file from the custom icons directory.
 */
package com.galnono.common.dashboards;

import android.content.Context;

import com.galnono.common.IHUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Defines a dashboard page. Only "static" values are used here
 */
public class DashDefinition
{
	private DashStaticDef staticDef;
	
	/**
	 * Resolved page class; stays null after the no-argument constructor or when setStaticDef
	 * cannot find the class.
	 */
	public Class<?> pageClass;
	/**
	 * Leaves staticDef null; setStaticDef must be called before any getter, which would otherwise
	 * throw a NullPointerException.
	 */
	public DashDefinition()
	{
		super();
	}
	public DashDefinition(DashStaticDef sDef) {
		this.setStaticDef(sDef);
	}
	
	public DashDefinition(String name, Class<?> pageClass) 
	{
		super();
		this.staticDef = new DashStaticDef();
		this.staticDef.name = name;
		// Only the simple name is stored, so setStaticDef can restore the class only if it lives
		// in com.galnono.common.dashboards.pages.
		this.staticDef.cls = pageClass.getSimpleName();
		SecureRandom random = new SecureRandom();
		// 48 random bits rendered in base 32 give at most 10 characters, fewer when the leading
		// bits are zero.
		this.staticDef.id = new BigInteger(48, random).toString(32);
		
		this.pageClass = pageClass;
	}

	public DashStaticDef getStaticDef() {
		return staticDef;
	}
	


	public String getName() {
		return this.staticDef.name;
	}

	public String getId() {
		return this.staticDef.id;
	}

	
	public void setName(String name) {
		if (staticDef!= null) {
			this.staticDef.name = name;
		}
	}

	public Integer getBgColor() {
		return staticDef.bgColor;
	}

	public void setBgColor(Integer bgColor) {
		if (staticDef!= null) {
			this.staticDef.bgColor = bgColor;
		}
	}

	public String getBgFile() {
		return staticDef.bgFile;
	}

	public void setBgFile(String bgFile) {
		if (staticDef!= null) {
			this.staticDef.bgFile = bgFile;
		}
	}
	
	public int getIndex() {
		return this.staticDef.index;
	}

	public void setIndex(int idx) {
		if (staticDef!= null) {
			this.staticDef.index = idx;
		}
	}


	/**
	 * Stores sDef even when resolution fails and returns true only when the class is found; on
	 * failure pageClass keeps its previous value, and a null sDef is caught here and reported as
	 * false.
	 */
	public boolean setStaticDef(DashStaticDef sDef) {
		this.staticDef = sDef;
		boolean b = false;
		try {
			Class<?> cls = Class.forName("com.galnono.common.dashboards.pages." + sDef.cls);
			pageClass = cls;
			b = true;
		}
		catch (Exception e) {
			IHUtils.logError("IH_DashDef","Could not configure Dash");
			e.printStackTrace();
		}
		return b;
		
	}
	
	/**
	 * The copy's class is resolved again from the cloned static def by the DashStaticDef
	 * constructor.
	 */
	public DashDefinition copy(Context ctx) {

		DashStaticDef sDef = this.staticDef.clone(ctx);
		return new DashDefinition(sDef);
	}
	
	public void deleteCustomFile(Context ctx) {
        // Null and empty file names both mean there is no custom background to delete.
        if (getBgFile() != null && !getBgFile().equals("")) {
            try {
                File file=new File(IHUtils.getCustomIconsDir(ctx), getBgFile());
                // A failed delete is only logged, not thrown.
                boolean deleted = file.delete();
                IHUtils.logError("DashDefinition", "Deleted custom file " + getBgFile() + " - " + deleted);
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
	}
}
