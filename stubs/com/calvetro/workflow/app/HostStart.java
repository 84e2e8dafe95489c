// Stand-in for the workflow application (the host): its start, doing the host's part in loading the
// plug-in and no more. It starts the plug-in's Bundle-Activator, merges its model fragment into an
// e4 application model, fills the application context with what the plug-in injects, makes the
// fragment's addons and opens a window whose menu runs the fragment's menu items and the host's
// "Ask Expert System" on the run of the track file named on the command line.
package com.calvetro.workflow.app;

import com.calvetro.workflow.expert.IExpertSystemAPI;
import com.calvetro.workflow.manager.IWorkflowManager;
import com.calvetro.workflow.manager.WorkflowManager;
import com.calvetro.workflow.submissionhistory.SubmissionHistoryEntry;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.internal.workbench.E4XMIResourceFactory;
import org.eclipse.e4.ui.model.application.MAddon;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.commands.MHandler;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.impl.ApplicationPackageImpl;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuContribution;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.fragment.MModelFragment;
import org.eclipse.e4.ui.model.fragment.MModelFragments;
import org.eclipse.e4.ui.model.fragment.MStringModelFragment;
import org.eclipse.e4.ui.model.fragment.impl.FragmentPackageImpl;
import org.eclipse.e4.ui.progress.IProgressService;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.swt.DisplayUISynchronize;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleActivator;

public class HostStart {
	public static final String PLUGIN_ID = "com.calvetro.expert";
	public static final String MAIN_MENU_ID = "org.eclipse.ui.main.menu";

	public final Shell shell;
	public final MApplication application = MApplicationFactory.INSTANCE.createApplication();
	public final MWindow window = MBasicFactory.INSTANCE.createWindow();
	public final IEclipseContext context = EclipseContextFactory.create("application");
	final MPartStack stack = MBasicFactory.INSTANCE.createPartStack();
	final CTabFolder partFolder;
	public final SubmissionHistoryEntry entry;

	public HostStart(Display display, SubmissionHistoryEntry entry) throws Exception {
		this.entry = entry;
		// What the OSGi framework tells the Eclipse platform of the machine (SWT here runs on GTK).
		System.setProperty("osgi.os", "linux");
		System.setProperty("osgi.ws", "gtk");
		URL manifestUrl = pluginManifest();
		String pluginBase = manifestUrl.toString().replace("META-INF/MANIFEST.MF", "");
		try (InputStream in = manifestUrl.openStream()) {
			// The activator is started with a null BundleContext in this stub, whereas an OSGi
			// framework passes the bundle's own context.
			String activator = new Manifest(in).getMainAttributes().getValue("Bundle-Activator");
			((BundleActivator) Class.forName(activator).getConstructor().newInstance()).start(null);
		}
		loadFragments(pluginBase);

		shell = new Shell(display);
		shell.setText("Workflow application");
		shell.setLayout(new GridLayout(1, false));
		partFolder = new CTabFolder(shell, SWT.BORDER);
		partFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		application.setContext(context);
		application.getChildren().add(window);
		window.getChildren().add(stack);
		context.set(MApplication.class, application);
		context.set(IServiceConstants.ACTIVE_SHELL, shell);
		context.set(UISynchronize.class, new DisplayUISynchronize(display));
		context.set(IStatusLineManager.class, new StatusLineManager());
		context.set(IWorkflowManager.class, new WorkflowManager());
		context.set(IProgressService.class, service(IProgressService.class));
		context.set(EPartService.class, service(EPartService.class));
		context.set(EModelService.class, service(EModelService.class));
		IEclipseContext windowContext = context.createChild("window");
		windowContext.set(MWindow.class, window);
		window.setContext(windowContext);
		windowContext.activate();

		for (MAddon addon : application.getAddons())
			addon.setObject(ContextInjectionFactory.make(contributionClass(addon.getContributionURI()), context));
		createMenu();
		shell.setSize(1200, 800);
	}

	/** The MANIFEST.MF of the plug-in among those on the class path. */
	static URL pluginManifest() throws Exception {
		for (URL url : Collections.list(HostStart.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
			try (InputStream in = url.openStream()) {
				String name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
				if (name != null && name.split(";")[0].equals(PLUGIN_ID))
					return url;
			}
		}
		throw new IllegalStateException("the plug-in " + PLUGIN_ID + " is not on the class path");
	}

	/** Loads the fragments that plugin.xml names and adds their elements to the application model. */
	@SuppressWarnings("unchecked")
	void loadFragments(String pluginBase) throws Exception {
		String pluginXml;
		try (InputStream in = new URL(pluginBase + "plugin.xml").openStream()) {
			pluginXml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Reading the packages' instances registers the e4 model with EMF.
		EPackage[] modelPackages = { ApplicationPackageImpl.eINSTANCE, FragmentPackageImpl.eINSTANCE };
		ResourceSet resources = new ResourceSetImpl();
		resources.getResourceFactoryRegistry().getExtensionToFactoryMap().put("e4xmi", new E4XMIResourceFactory());
		Matcher fragmentUri = Pattern.compile("<fragment\\s+uri=\"([^\"]+)\"").matcher(pluginXml);
		while (fragmentUri.find()) {
			EObject root = resources.getResource(URI.createURI(pluginBase + fragmentUri.group(1)), true).getContents().get(0);
			for (MModelFragment modelFragment : new ArrayList<>(((MModelFragments) root).getFragments())) {
				// Elements are always appended to the application's feature named by featurename.
				// parentElementId and positionInList are ignored here, whereas e4 places the
				// elements under the parent the fragment names, at the given position.
				MStringModelFragment fragment = (MStringModelFragment) modelFragment;
				EObject app = (EObject) application;
				((List<Object>) app.eGet(app.eClass().getEStructuralFeature(fragment.getFeaturename())))
						.addAll(new ArrayList<>(fragment.getElements()));
			}
		}
	}

	static Class<?> contributionClass(String bundleClassUri) throws ClassNotFoundException {
		// The class is loaded by name from this class path, and the bundle part of the bundleclass
		// URI is ignored; e4 loads it through that bundle.
		return Class.forName(bundleClassUri.substring(bundleClassUri.lastIndexOf('/') + 1));
	}

	void createMenu() {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);
		for (MMenuContribution contribution : application.getMenuContributions()) {
			if (!MAIN_MENU_ID.equals(contribution.getParentId()))
				continue;
			for (MMenuElement element : contribution.getChildren()) {
				if (!(element instanceof MMenu))
					continue;
				Menu menu = cascade(bar, element.getLabel());
				for (MMenuElement child : ((MMenu) element).getChildren())
					if (child instanceof MHandledMenuItem)
						item(menu, child.getLabel(), () -> execute(((MHandledMenuItem) child).getCommand()));
			}
		}
		item(cascade(bar, "Run"), "Ask Expert System", () -> ContextInjectionFactory.invoke(this, Execute.class, context));
	}

	static Menu cascade(Menu bar, String label) {
		MenuItem item = new MenuItem(bar, SWT.CASCADE);
		item.setText(label);
		Menu menu = new Menu(item);
		item.setMenu(menu);
		return menu;
	}

	static void item(Menu menu, String label, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(label);
		item.addListener(SWT.Selection, event -> action.run());
	}

	/** Runs the handler of the command, made the first time it runs. */
	public void execute(MCommand command) {
		for (MHandler handler : application.getHandlers()) {
			if (handler.getCommand() != command)
				continue;
			try {
				if (handler.getObject() == null)
					handler.setObject(contributionClass(handler.getContributionURI()).getConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			ContextInjectionFactory.invoke(handler.getObject(), Execute.class, context);
		}
	}

	/** The host's "Ask Expert System": hands the run to the expert system it gets by injection. */
	@Execute
	public void askExpertSystem(IExpertSystemAPI expertSystem) {
		expertSystem.diagnose(entry);
	}

	/** The members of the host's services that the plug-in calls; any other one is not in the stand-in. */
	<T> T service(Class<T> type) {
		// Only the method names below are answered in this stub; any other service method throws
		// UnsupportedOperationException.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "busyCursorWhile":
				// A progress dialog opens at once here, whereas the platform's busyCursorWhile
				// first shows a busy cursor and opens a dialog only for a long operation.
				new ProgressMonitorDialog(shell).run(true, true, (IRunnableWithProgress) args[0]);
				return null;
			case "find":
				return findElement((String) args[0], (MUIElement) args[1]);
			case "createPart":
				return createPart((String) args[0]);
			case "showPart":
				// The PartState argument is ignored. The String overload of showPart would fail
				// the MPart cast here, whereas EPartService accepts an id.
				return showPart((MPart) args[0]);
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "host " + type.getSimpleName();
			default:
				throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
			}
		}));
	}

	static MUIElement findElement(String id, MUIElement searchRoot) {
		for (Iterator<EObject> all = ((EObject) searchRoot).eAllContents(); all.hasNext();) {
			EObject element = all.next();
			if (element instanceof MUIElement && id.equals(((MUIElement) element).getElementId()))
				return (MUIElement) element;
		}
		return null;
	}

	MPart createPart(String descriptorId) {
		for (MPartDescriptor descriptor : application.getDescriptors()) {
			if (!descriptor.getElementId().equals(descriptorId))
				continue;
			MPart part = MBasicFactory.INSTANCE.createPart();
			part.setElementId(descriptorId);
			part.setLabel(descriptor.getLabel());
			part.setContributionURI(descriptor.getContributionURI());
			return part;
		}
		return null;
	}

	/** Shows the part in the window, making its contribution the first time. */
	MPart showPart(MPart part) throws ClassNotFoundException {
		if (part.getObject() == null) {
			stack.getChildren().add(part);
			CTabItem tab = new CTabItem(partFolder, SWT.NONE);
			tab.setText(part.getLabel());
			Composite composite = new Composite(partFolder, SWT.NONE);
			composite.setLayout(new FillLayout());
			tab.setControl(composite);
			part.setWidget(tab);
			IEclipseContext partContext = window.getContext().createChild(part.getElementId());
			partContext.set(MPart.class, part);
			partContext.set(Composite.class, composite);
			part.setContext(partContext);
			part.setObject(ContextInjectionFactory.make(contributionClass(part.getContributionURI()), partContext));
		}
		partFolder.setSelection((CTabItem) part.getWidget());
		stack.setSelectedElement(part);
		part.getContext().activate();
		return part;
	}

	public static void main(String[] args) throws Exception {
		Display display = new Display();
		HostStart host = new HostStart(display, new SubmissionHistoryEntry(new File(args[0])));
		host.shell.open();
		while (!host.shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		display.dispose();
	}
}
