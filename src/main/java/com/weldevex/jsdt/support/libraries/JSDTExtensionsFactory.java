package com.weldevex.jsdt.support.libraries;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExecutableExtensionFactory;

/**
 * Creates a page according to a special library configuration based on the data passed to it
 */
@SuppressWarnings({ "restriction", "deprecation" })
public class JSDTExtensionsFactory
	implements IExecutableExtensionFactory, IExecutableExtension {

	// Library id. It is the text after ':' in the class attribute that JavaScriptLibrariesManager
	// registers.
	private String data;

	/**
	 * @see org.eclipse.core.runtime.IExecutableExtensionFactory#create()
	 */
	@Override
	public Object create() throws CoreException {
		LibraryConfiguration lib = JavaScriptLibrariesManager.getInstance().getLibrary(data);
		
		Object result = new LibraryPage(lib);
		// Cleared after use, so each initialisation yields one page.
		data = null;
		return result;
	}

	/**
	 * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
	 */
	@Override
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// The registered class attribute always carries text after ':', so data arrives as a
		// String.
		this.data = (String)data;
	}

}
