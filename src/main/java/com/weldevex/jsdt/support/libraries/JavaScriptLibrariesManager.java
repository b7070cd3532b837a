/*
 * Loads the JavaScript library definitions contributed to the javascriptLibraries extension point
 * and keeps them by id. The first getLibraries call reads every contribution into a
 * LibraryConfiguration and, for each one, adds a JsGlobalScopeContainerPage extension to the
 * registry at runtime. That page extension names JSDTExtensionsFactory with the library id as its
 * data. The factory later looks the library up through getLibrary, which reads the map that
 * getLibraries filled.
 */
package com.weldevex.jsdt.support.libraries;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.internal.registry.spi.ConfigurationElementAttribute;
import org.eclipse.core.internal.registry.spi.ConfigurationElementDescription;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;

@SuppressWarnings("restriction")
public class JavaScriptLibrariesManager {

	private static final String JAVASCRIPTLIBRARIES_ID = "com.weldevex.jsdt.support.javascriptLibraries"; //$NON-NLS-1$
	
	private static JavaScriptLibrariesManager instance;
	
	private Map<String, LibraryConfiguration> libraries;

	protected JavaScriptLibrariesManager() {
		
	}

	public static JavaScriptLibrariesManager getInstance() {
		if (instance==null) {
			instance = new JavaScriptLibrariesManager();
		}
		return instance;
	}
	
	public Collection<LibraryConfiguration> getLibraries() {
		if (libraries==null) {
			libraries = init();
		}
		return libraries.values();
	}

	private Map<String, LibraryConfiguration> init() {
		Map<String, LibraryConfiguration> libs = readExtensionRegistry();
		//register a container page for every library read
		for (LibraryConfiguration lib:libs.values())
			configureLibraryPage(lib);
		return libs;
	}

	private void configureLibraryPage(LibraryConfiguration lib) {
		ExtensionRegistry eclipseRegistry = (ExtensionRegistry)RegistryFactory.getRegistry();
		// The addExtension call below receives this token to permit changes to the running
		// registry.
		Object token = eclipseRegistry.getTemporaryUserToken();
		String bundleId = Long.toString(Platform.getBundle("com.weldevex.jsdt.support").getBundleId()); //$NON-NLS-1$
		IContributor contributor = new RegistryContributor(bundleId, "com.weldevex.jsdt.support", null, null); //$NON-NLS-1$
		ConfigurationElementAttribute[] attrs = new ConfigurationElementAttribute[3] ;
		// For a library with id x, the page id is the runtime class name followed by
		// .x.libraryPage.
		attrs[0] = new ConfigurationElementAttribute("id", getClass().getName()+"."+lib.getId()+".libraryPage"); //$NON-NLS-1$ //$NON-NLS-2$
		attrs[1] = new ConfigurationElementAttribute("name", lib.getName()+" Library");  //$NON-NLS-1$ //$NON-NLS-2$
		// The class:data form makes the registry create JSDTExtensionsFactory and pass it the text
		// after the colon, the library id, through setInitializationData.
		attrs[2] = new ConfigurationElementAttribute("class", JSDTExtensionsFactory.class.getName()+":"+lib.getId());  //$NON-NLS-1$ //$NON-NLS-2$
		ConfigurationElementDescription cfg = new ConfigurationElementDescription("JsGlobalScopeContainerPage", attrs, null, null); //$NON-NLS-1$
		eclipseRegistry.addExtension(lib.getId(), contributor, false, lib.getId(), "org.eclipse.wst.jsdt.ui.JsGlobalScopeContainerPage", cfg, token);  //$NON-NLS-1$
	}

	private static Map<String, LibraryConfiguration> readExtensionRegistry() {
		Map<String, LibraryConfiguration> result = new HashMap<String, LibraryConfiguration>();
		IConfigurationElement[] config = Platform.getExtensionRegistry().getConfigurationElementsFor(JAVASCRIPTLIBRARIES_ID);

		for (IConfigurationElement e : config) {
			LibraryConfiguration lpc = readLibraryConfiguration(e);
			// Contributions that share an id overwrite each other, so the last one read wins.
			result.put(lpc.getId(), lpc);
		}
		return result;
	}

	private static LibraryConfiguration readLibraryConfiguration(IConfigurationElement e) {
		LibraryConfiguration lpc = new LibraryConfiguration();
		lpc.setId(e.getAttribute("id")); //$NON-NLS-1$
		lpc.setName(e.getAttribute("name")); //$NON-NLS-1$
		lpc.setDescription(e.getAttribute("description")); //$NON-NLS-1$
		lpc.setLibraryInitializerId(e.getAttribute("libraryInitializerId")); //$NON-NLS-1$
		lpc.setCheatSheetId(e.getAttribute("cheatsheetId")); //$NON-NLS-1$
		lpc.setSamplesPath(e.getAttribute("samplesPath")); //$NON-NLS-1$
		lpc.setRootSampleFile(e.getAttribute("rootSampleFile")); //$NON-NLS-1$
		lpc.setLibraryPath(e.getAttribute("libraryPath")); //$NON-NLS-1$
		lpc.setStubPath(e.getAttribute("stubPath")); //$NON-NLS-1$
		// The contributing bundle's name is kept so that the icon path below is resolved inside
		// that bundle.
		lpc.setBundleId(e.getContributor().getName());
        String imageFilePath = e.getAttribute("icon"); //$NON-NLS-1$
		if (imageFilePath!=null) {
			// The icon is stored in the plug-in image registry under the library id, the key that
			// LibraryConfiguration.getImageDescriptor reads back.
			Activator.getDefault().getImageRegistry().put(lpc.getId(), Activator.imageDescriptorFromPlugin(lpc.getBundleId(),imageFilePath));
		}

		return lpc;
	}

	public LibraryConfiguration getLibrary(String id) {
		return libraries.get(id);
	}
}
