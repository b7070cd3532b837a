/*
 * Plain holder for one library's settings as read from its extension contribution; every field is
 * a String filled through a setter.
 */
package com.weldevex.jsdt.support.libraries;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Holds the configuration of a JavaScript library module
 */
public class LibraryConfiguration {

	private String fId;
	private String fName;
	private String fDescription;
	private String fLibraryInitializerId;
	private String fCheatSheetId;
	private String fSamplesPath;
	private String fLibraryPath;
	private String fStubPath;
	private String fBundleId;
	/**
	 * Read back through getSamplesMainFile, not through a getter named after the field.
	 */
	private String fRootSampleFile;
	
	public void setId(String fId) {
		this.fId = fId;
	}
	public void setName(String fName) {
		this.fName = fName;
	}
	public void setDescription(String fDescription) {
		this.fDescription = fDescription;
	}
	public void setLibraryInitializerId(String fLibraryInitializerId) {
		this.fLibraryInitializerId = fLibraryInitializerId;
	}
	public void setCheatSheetId(String fCheatSheetId) {
		this.fCheatSheetId = fCheatSheetId;
	}
	public void setSamplesPath(String fSamplesPath) {
		this.fSamplesPath = fSamplesPath;
	}
	public void setLibraryPath(String fLibraryPath) {
		this.fLibraryPath = fLibraryPath;
	}
	public void setStubPath(String fStubPath) {
		this.fStubPath = fStubPath;
	}
	/**
	 * The image is not held here. It is looked up by library id in the plug-in image registry, so
	 * the result is null unless an icon was registered under that id.
	 */
	public ImageDescriptor getImageDescriptor() {
		return Activator.getDefault().getImageRegistry().getDescriptor(getId());
	}
	public String getDescription() {
		return fDescription;
	}
	public String getLibraryInitializerId() {
		return fLibraryInitializerId;
	}
	public String getSamplesPath() {
		return fSamplesPath;
	}
	public String getLibraryPath() {
		return fLibraryPath;
	}
	public String getSamplesMainFile() {
		return fRootSampleFile;
	}
	public String getBundleId() {
		return fBundleId;
	}
	public String getCheatSheetId() {
		return fCheatSheetId;
	}
	public String getName() {
		return fName;
	}
	public void setBundleId(String name) {
		fBundleId = name;
	}
	public String getId() {
		return fId;
	}
	public void setRootSampleFile(String file) {
		fRootSampleFile = file;
	}
	@Override
	public String toString() {
		// Only the id is printed, for example LibraryConfiguration [fId=x].
		return "LibraryConfiguration [fId=" + fId + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
}
