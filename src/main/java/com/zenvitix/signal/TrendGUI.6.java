package com.zenvitix.signal;

import com.zenvitix.FileIO;
import com.zenvitix.TaskListener;
import com.zenvitix.gui.AbstractStandardAction;
import com.zenvitix.gui.StatusPanel;
import com.zenvitix.signal.blocks.BlockLibraryGUI;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class TrendGUI extends JFrame implements DCS.DcsImportListener {

	/** Enables the extended menu and tool bar items. */
	private static boolean allowAllActions;
	/** The visual name of the application. */
	public static final String APP_NAME;
	/** Extra menus appended to the menu bar. */
	private static Set<JMenu> MENUS;
	/** The <i>New</i> action. */
	public static final AbstractStandardAction NEW_ACTION;
	/** The <i>Options</i> action. */
	public static final Action OPTIONS_ACTION;
	/** User defined actions shown in the Tools menu. */
	private static Set<Action> userActions;
	/** The logging engine. */
	private static final Logger logger;
	/** The <i>Duplicate</i> action. */
	private final AbstractStandardAction dupliAction;
	/** The <i>Open ...</i> action. */
	private final AbstractStandardAction openAction;
	/** The <i>Add ...</i> action. */
	private final AbstractStandardAction ADD_ACTION;
	/** The <i>Save</i> action. */
	private final AbstractStandardAction saveAction;
	/** The <i>Save <b>as</b> ...</i> action. */
	private final AbstractStandardAction saveAsAction;
	/** The <i>Close</i> action. */
	private final AbstractStandardAction closeAction;
	/** The <i>Export data</i> action. */
	private final AbstractStandardAction exportDataAction;
	/** The <i>Export graphics</i> action. */
	private final AbstractStandardAction exportGraphAction;
	/** The <i>Print</i> action. */
	private final AbstractStandardAction printAction;
	/** The load group action. */
	private final AbstractStandardAction loadAction;
	/** The new group action. */
	private final AbstractStandardAction newGroupAction;
	/** The <i>Edit</i> action. */
	private final AbstractStandardAction editAction;
	/** The <i>Crop</i> action. */
	private final AbstractStandardAction cropAction;
	/** The <i>Remove NaNs</i> action. */
	private final AbstractStandardAction removeNaNsAction;
	/** The <i>Remove</i> action. */
	private final AbstractStandardAction removeAction;
	/** Moves the divider up. */
	private final AbstractStandardAction DIVIDER_UP_ACTION;
	/** Moves the divider down. */
	private final AbstractStandardAction DIVIDER_DOWN_ACTION;
	/** The <i>Reset</i> action. */
	private final AbstractStandardAction resetAction;
	/** The <i>Select All</i> action. */
	private final AbstractStandardAction selectAllAction;
	/** The <i>Select None</i> action. */
	private final AbstractStandardAction selectNoneAction;
	/** The <i>Show All</i> action. */
	private final AbstractStandardAction showAllAction;
	/** Shows or hides annotations. */
	private final AbstractStandardAction showAnnsAction;
	private final AbstractStandardAction addNanAnnsAction;
	private final AbstractStandardAction removeNanAnnsAction;
	/** Toggles percentage display. */
	private final AbstractStandardAction percAction;
	/** Toggles the x grid. */
	private final AbstractStandardAction xGridAction;
	/** Toggles the y grid. */
	private final AbstractStandardAction yGridAction;
	private final AbstractStandardAction toggleShowAction;
	/** Toggles dark mode. */
	private final AbstractStandardAction darkModeAction;
	/** Toggles drawing of lines. */
	private final AbstractStandardAction showLinesAction;
	/** Toggles drawing of markers. */
	private final AbstractStandardAction showMarkersAction;
	/** Opens a directory. */
	private final AbstractStandardAction openDirAction;
	private final AbstractStandardAction selectAction;
	/** Opens the block diagram. */
	private final AbstractStandardAction blockDiagramAction;
	/** The menu of all recent files. */
	private final JMenu RECENT_FILES_MENU;
	/** The menu for selecting the active group. */
	private final JMenu ACTIVE_GROUP_MENU;
	/** The menu for editing a group. */
	private final JMenu EDIT_GROUP_MENU;
	/** The menu for deleting a group. */
	private final JMenu DELETE_GROUP_MENU;
	/** The menu for view switching. */
	private final JMenu VIEWS_MENU;
	/** The buttons for view switching. */
	private final JToggleButton[] VIEW_BUTTONS;
	/** The button for aborting the current operation. */
	private final JButton abortButton;
	/** Allows filtering on quantities. */
	private final JList<Signal.Quantity> filterList;
	/** Allows selecting the graphics font size. */
	private final JList<Integer> fontSizeList;

	/** The status bar. */
	public final StatusPanel STATUS_PANEL;

	/** The scroll pane containing the Views. */
	private final JScrollPane VIEWS_SCROLL;

	/** The time spinners. */
	private final JSpinner[] TIME_SPINNERS;

	/**
	 * Builds the menu bar in this order: File, Groups, Edit, View, Tools, any extra menus, Help,
	 * the view buttons, then the version menu. It also starts a background check for a newer
	 * release.
	 */
	private JMenuBar makeMenuBar() {
		JMenuBar out = new JMenuBar();
		JMenu menu = new JMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);
		out.add(menu);
		menu.add(NEW_ACTION);
		menu.add(dupliAction);
		menu.add(ADD_ACTION);
		menu.add(openAction);
		// Refreshes the recent files entries before the submenu is attached to File.
		updateRecentFilesMenu();
		menu.add(RECENT_FILES_MENU);

		// The import submenu exists only when the extended actions are enabled.
		if (allowAllActions) {
			// This action only gives the Import submenu its name, icon and mnemonic. Choosing a
			// JMenu opens its items, so the handler body stays empty.
			Action importAction = new AbstractStandardAction(AbstractStandardAction.Type.OPEN) {

				@Override
				public void actionPerformed(ActionEvent ae) {
				}
			};
			importAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
			importAction.putValue(Action.NAME, "Import");
			JMenu importMenu = new JMenu(importAction);
			menu.add(importMenu);
			Action ascAction = new AbstractStandardAction(AbstractStandardAction.Type.ASC) {

				@Override
				public void actionPerformed(ActionEvent ae) {
					importASC();
				}
			};
			ascAction.putValue(Action.NAME, "Messhaus Export...");
			ascAction.putValue(Action.SHORT_DESCRIPTION, "Imports a Messhaus ASCII export file");
			importMenu.add(ascAction);
			Action csvAction = new AbstractStandardAction(AbstractStandardAction.Type.CSV) {

				@Override
				public void actionPerformed(ActionEvent ae) {
					importCSV();
				}
			};
			csvAction.putValue(Action.NAME, "SPPA-T3000 Report...");
			csvAction.putValue(Action.SHORT_DESCRIPTION, "Imports a SPPA-T3000 Analog Grid, Sequence, or Interval Report");
			importMenu.add(csvAction);
			Action mesAction = new AbstractStandardAction(AbstractStandardAction.Type.MES) {

				@Override
				public void actionPerformed(ActionEvent ae) {
					importBinary(FileIO.Type.MES);
				}
			};
			mesAction.putValue(Action.NAME, "Messhaus Binary Data...");
			mesAction.putValue(Action.SHORT_DESCRIPTION, "Imports a Messhaus binary data file");
			importMenu.add(mesAction);
			Action sqlAction = new AbstractStandardAction(AbstractStandardAction.Type.SQL) {
				public void actionPerformed(ActionEvent ae) {
					importSQL();
				}
			};
			sqlAction.putValue(Action.NAME, "SQL Database...");
			sqlAction.putValue(Action.SHORT_DESCRIPTION, "Connects to a MySQL or MariaDB database");
			importMenu.add(sqlAction);
			Action tdcAction = new AbstractStandardAction(AbstractStandardAction.Type.TDC) {

				@Override
				public void actionPerformed(ActionEvent ae) {
					importBinary(FileIO.Type.TDC);
				}
			};
			tdcAction.putValue(Action.NAME, "DCDAT Binary Data...");
			tdcAction.putValue(Action.SHORT_DESCRIPTION, "Imports a DataCenter data container file");
			importMenu.add(tdcAction);
			Action xlsAction = new AbstractStandardAction(AbstractStandardAction.Type.XLS) {
				public void actionPerformed(ActionEvent ae) {
					importXLS();
				}
			};
			xlsAction.putValue(Action.NAME, "Spreadsheet...");
			xlsAction.putValue(Action.SHORT_DESCRIPTION, "Imports Excel spreadsheet data");
			importMenu.add(xlsAction);
			Action txtAction = new AbstractStandardAction(AbstractStandardAction.Type.ABOUT) {

				@Override
				public void actionPerformed(ActionEvent ae) {
					importTXT();
				}
			};
			txtAction.putValue(Action.NAME, "TXT File...");
			txtAction.putValue(Action.SHORT_DESCRIPTION, "Imports an arbitrary text or CSV data");
		}

		menu.add(closeAction);
		menu.addSeparator();
		menu.add(saveAction);
		menu.add(saveAsAction);
		JMenu exportMenu = new JMenu(exportDataAction);
		menu.add(exportMenu);
		exportMenu.add(new AbstractStandardAction(AbstractStandardAction.Type.CSV) {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// CSV export uses float precision, while the MAT and spreadsheet exports below use
				// double.
				store(FileIO.Type.CSV, true, false, false, Signal.Precision.FLOAT, null, new TaskListener() {
				});
			}
		});
		exportMenu.add(new AbstractStandardAction(AbstractStandardAction.Type.MAT) {

			@Override
			public void actionPerformed(ActionEvent ae) {
				store(FileIO.Type.MAT, true, false, false, Signal.Precision.DOUBLE, null, new TaskListener() {
				});
			}
		});
		exportMenu.add(new AbstractStandardAction(AbstractStandardAction.Type.XLS) {

			@Override
			public void actionPerformed(ActionEvent ae) {
				store(FileIO.Type.XLS_XLSX, true, false, false, Signal.Precision.DOUBLE, null, new TaskListener() {
				});
			}
		});
		menu.add(exportGraphAction);
		menu.addSeparator();
		menu.add(printAction);
		menu.addSeparator();
		menu.add(new AbstractStandardAction(AbstractStandardAction.Type.EXIT) {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// Logs whether exit is requested from the event dispatch thread.
				logger.fine("EDT: " + SwingUtilities.isEventDispatchThread());
				exit();
			}
		});
		menu = new JMenu("Groups");
		menu.setMnemonic(KeyEvent.VK_G);
		out.add(menu);
		menu.add(loadAction);
		menu.add(newGroupAction);
		menu.add(ACTIVE_GROUP_MENU);
		menu.add(EDIT_GROUP_MENU);
		menu.add(DELETE_GROUP_MENU);
		menu = new JMenu("Edit");
		menu.setMnemonic(KeyEvent.VK_E);
		out.add(menu);
		menu.add(new JCheckBoxMenuItem(editAction));

		// NaN annotation entries appear only with the extended actions.
		if (allowAllActions) {
			menu.add(addNanAnnsAction);
			menu.add(removeNanAnnsAction);
		}

		menu.add(cropAction);
		menu.add(removeNaNsAction);
		menu.add(removeAction);
		menu.addSeparator();
		menu.add(OPTIONS_ACTION);
		menu = new JMenu("View");
		menu.setMnemonic(KeyEvent.VK_V);
		out.add(menu);

		if (allowAllActions) {
			menu.add(VIEWS_MENU);
			Action viewOptionAction = new AbstractAction("Edit Views") {
				public void actionPerformed(ActionEvent evt) {
					showOptionsDialog("Views");
				}
			};
			viewOptionAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
			viewOptionAction.putValue(Action.SHORT_DESCRIPTION, "Opens the options dialog for editing Views");
			menu.add(viewOptionAction);
			AbstractAction showViewsAction = new AbstractAction("Views Panel") {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// The source is the check box item wrapping this action. Its selected state
					// decides the panel's visibility, and revalidate lays the frame out again.
					VIEWS_SCROLL.setVisible(((JCheckBoxMenuItem) ae.getSource()).isSelected());
					revalidate();
				}
			};
			showViewsAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
			// Starts the check box in step with the panel's current visibility.
			showViewsAction.putValue(Action.SELECTED_KEY, VIEWS_SCROLL.isVisible());
			showViewsAction.putValue(Action.SHORT_DESCRIPTION, "Shows or hides the Views side panel");
			menu.add(new JCheckBoxMenuItem(showViewsAction));
			menu.addSeparator();
		}

		menu.add(resetAction);
		menu.add(DIVIDER_UP_ACTION);
		menu.add(DIVIDER_DOWN_ACTION);
		menu.add(selectAllAction);
		menu.add(selectNoneAction);
		menu.add(new JCheckBoxMenuItem(showAllAction));
		menu.add(toggleShowAction);
		JMenu fontMenu = new JMenu("Font Size");
		fontMenu.add(fontSizeList);
		fontMenu.setMnemonic(KeyEvent.VK_F);
		fontMenu.setToolTipText("Select graphics font size");
		menu.add(fontMenu);
		JMenu quantityMenu = new JMenu("Quantity Filter");
		quantityMenu.setMnemonic(KeyEvent.VK_Q);
		quantityMenu.setToolTipText("Select quantity visibility");
		quantityMenu.add(filterList);
		menu.add(quantityMenu);
		menu.add(new JCheckBoxMenuItem(percAction));
		menu.add(new JCheckBoxMenuItem(xGridAction));
		menu.add(new JCheckBoxMenuItem(yGridAction));
		menu.add(new JCheckBoxMenuItem(showLinesAction));
		menu.add(new JCheckBoxMenuItem(showMarkersAction));
		menu.add(new JCheckBoxMenuItem(showAnnsAction));

		if (allowAllActions) {
			menu.add(new JCheckBoxMenuItem(darkModeAction));
		}

		menu = new JMenu("Tools");
		menu.setMnemonic(KeyEvent.VK_T);
		out.add(menu);
		menu.add(openDirAction);

		if (allowAllActions) {
			menu.addSeparator();
			menu.add(selectAction);
			menu.add(BatchGUI.getNewAction());
			menu.add(SpectralGUI.getNewAction());
			menu.add(blockDiagramAction);
			Action axesAction = AxesGUI.getNewAction();
			axesAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
			menu.add(axesAction);
			menu.add(BlockLibraryGUI.getOpenAction());
		}

		// The separator is added only when user actions follow, so Tools never ends with a bare
		// separator.
		if (!userActions.isEmpty()) {
			menu.addSeparator();

			for (Action action : userActions)
				menu.add(action);
		}

		// Extra menus sit between Tools and Help.
		for (JMenu extra : MENUS)
			out.add(extra);

		menu = new JMenu("Help");
		menu.setMnemonic(KeyEvent.VK_H);
		out.add(menu);
		menu.add(new AbstractStandardAction(AbstractStandardAction.Type.HELP) {
			public void actionPerformed(ActionEvent evt) {
				SignalMeta.showHelp(null);
			}
		});
		menu.add(SignalMeta.getLicenseAction());
		menu.add(SignalMeta.getAboutAction());
		// Glue on both sides centres the view buttons and pushes the version menu to the right
		// edge.
		out.add(Box.createHorizontalGlue());

		for (JToggleButton button : VIEW_BUTTONS)
			out.add(button);

		out.add(Box.createHorizontalGlue());
		// The version menu stays disabled unless the background check finds a newer release.
		JMenu versionMenu = new JMenu(SignalMeta.getVersion());
		versionMenu.setEnabled(false);
		// The U mnemonic matches the Upgrade text set when a newer release is found.
		versionMenu.setMnemonic(KeyEvent.VK_U);
		versionMenu.setToolTipText("You're running " + SignalMeta.getTitle() + " " + SignalMeta.getVersion());
		versionMenu.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				final JMenu source = (JMenu) me.getSource();

				// Clicks do nothing while no upgrade is offered.
				if (!source.isEnabled())
					return;

				// Clears the selected look, since this menu has no popup items to show.
				source.setSelected(false);
				URI uri = SignalMeta.getPersonalPage();

				// Without a page to open or desktop browsing support, the click does nothing.
				if (uri == null || !Desktop.isDesktopSupported())
					return;

				try {
					Desktop.getDesktop().browse(uri);
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Failure opening web browser.", ex);
				}
			}
		});
		out.add(versionMenu);
		// Compares the running version with the latest release in the background.
		new SwingWorker<Object, Object>() {
			protected Void doInBackground() throws Exception {
				Map<String, String> vers = SignalMeta.getLatest();

				// Without a version entry, the menu keeps its disabled state and default tooltip.
				if (!vers.containsKey("version"))
					return null;

				String latest = vers.get("version");
				String current = SignalMeta.getVersion();

				// When the version strings are identical, no comparison is needed.
				if (current.equals(latest))
					return null;

				// Splits a version into major, minor, optional third number and an optional suffix
				// after '-'. For example, "2.1.0-beta" gives "2", "1", "0", "beta", and "2.1"
				// gives "2", "1", "", "".
				Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.?(\\d*)-?(.*)");
				Matcher latestMatcher = pattern.matcher(latest);
				Matcher thisMatcher = pattern.matcher(current);

				if (latestMatcher.matches() && thisMatcher.matches()) {
					// Compares the numeric groups from most to least significant, and the first
					// group that differs decides. For example, latest "2.1.0" against current
					// "2.0.5" is decided at the minor group, 1 > 0, which offers the upgrade.
					for (int i = 1; i < 4; i++) {
						try {
							int latestGroup = Integer.parseInt(latestMatcher.group(i));
							int thisGroup = Integer.parseInt(thisMatcher.group(i));

							switch (Integer.compare(latestGroup, thisGroup)) {
									// A lower latest value means the running build is newer than
									// the published release.
									case -1:
										versionMenu.setToolTipText("You're running an unreleased version");
										return null;
									// Equal groups pass the decision to the next, less significant
									// group.
									case 0:
										continue;
									// A newer release enables the menu and turns it into an
									// upgrade link that opens the personal page on click.
									case 1:
										versionMenu.setEnabled(true);
										versionMenu.setText("Upgrade");
										versionMenu.setToolTipText(
												"<html>You're running version " + current + ", do you want to upgrade to "
														+ latest + "?<br>"
														+ "Select <u>U</u>pgrade to open your webbrowser and download the installer from your personal page.</html>");
										return null;
									default:
										break;
							}
						} catch (NumberFormatException ex) {
							break;
						}
					}
				}

				// The suffix after '-' in the running version, such as "beta" in "2.1.0-beta",
				// marks a special build.
				String special = thisMatcher.group(4);

				if (!special.trim().isEmpty())
					versionMenu.setToolTipText("You're running a special (" + special + ") version");

				return null;
			}
		}.execute();
		return out;
	}

	/**
	 * Builds the fixed, unframed tool bar: file buttons, then time range controls, then group
	 * loading, then the optional extended tools, with the status panel, abort button and logo at
	 * the end.
	 */
	private JToolBar makeToolBar() {
		JToolBar out = new JToolBar(APP_NAME + " Tool Bar");
		out.setBorderPainted(false);
		out.setFloatable(false);
		// BoxLayout along the line axis keeps every item in one row in the order it is added.
		out.setLayout(new BoxLayout(out, BoxLayout.LINE_AXIS));
		out.setOpaque(false);
		out.addSeparator();
		out.add(NEW_ACTION.makeButton());
		out.add(openAction.makeButton());
		out.add(saveAction.makeButton());
		out.addSeparator();
		// The first spinner holds the start time and the second holds the end time.
		TIME_SPINNERS[0].setToolTipText("Select start time");
		TIME_SPINNERS[1].setToolTipText("Select end time");
		out.add(resetAction);
		out.add(TIME_SPINNERS[0]);
		out.add(TIME_SPINNERS[1]);
		out.add(percAction.makeToggleButton());
		out.addSeparator();
		out.add(loadAction.makeButton());

		// The batch, spectral, block diagram and axes buttons appear only with the extended
		// actions.
		if (allowAllActions) {
			out.addSeparator();
			out.add(BatchGUI.getNewAction().makeButton());
			out.add(SpectralGUI.getNewAction().makeButton());
			out.add(blockDiagramAction.makeButton());
			out.add(AxesGUI.getNewAction().makeButton());
		}

		out.addSeparator();
		// The status panel and abort button follow the last separator, so progress and its cancel
		// control sit together.
		out.add(STATUS_PANEL);
		out.add(abortButton);
		addLogo(out);
		return out;
	}

}
