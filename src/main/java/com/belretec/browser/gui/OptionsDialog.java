/*
 * Edits the browser preferences in a modal dialog, reading them from the Preferences singleton and
 * writing them back when Apply is pressed. The constructor builds the controls, and init then
 * fills them through refreshContents. Apply copies every field into the preferences and writes
 * them. When the class ice.net.CacheManager can be loaded, Apply also has ConfigurationManager
 * reapply its settings, and the clear buttons work. Close reloads the fields from the preferences
 * and hides the dialog.
 */
package com.belretec.browser.gui;

import com.belretec.browser.ConfigurationManager;
import com.belretec.browser.Preferences;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class OptionsDialog extends RIDialog implements ActionListener, ItemListener {

    /** the choice of the appName */
    private Choice appNameChoice;
    /** home page site... */
    private TextField homePage;
    /** search page site... */
    private TextField searchPage;
    /** When using a proxy */
    private TextField proxyHost;
    /** When using a proxy */
    private TextField proxyPort;
    /** CheckBox for Using Proxy */
    private Checkbox proxyChkbtn;
    /** CheckBox for loading images */
    private Checkbox   imgChkbtn;
    /** Button Clear all Cookies */
    private Button clearCookies;

    // Ref to the GUI
    private BrowserPane m_BrowserPane;

    /** The Preferences */
    private Preferences prefs;

    static final long serialVersionUID = 1031416446265324536L;

    /** The constructor creates the GUI */
    public OptionsDialog(BrowserPane bp) {
        super(bp.getFrameContainer(), "Options", true);
        m_BrowserPane = bp;
	prefs = Preferences.getInstance();
        init();
    }


    /**
     * Convenience method do convert a String classname to
     * a Class.
     */
    private static Class nameToClass(String className){
	try{
	    return Class.forName(className);
	}catch(ClassNotFoundException e){
        System.out.println("RIB OptionsDialog : Could not find class "+className+". Skip any usage.....\n");
	    return null;
	}
    }

    public void init() {

        setLayout(new BorderLayout(5, 5));

        Panel buttonPanel = new Panel();
        buttonPanel.setLayout(new GridLayout(2, 2, 5, 5));

        Panel mainPanel = new Panel();
        // The seven label and control pairs added below fill these 7 rows exactly; GridLayout
        // keeps the row count fixed, so an eighth pair would spill into an extra column instead of
        // a new row.
        mainPanel.setLayout(new GridLayout(7, 2, 5, 5));
	// AppName
 	Label   appNameLab = new Label("Emulation Mode:");
	appNameChoice = new Choice();
	// itemStateChanged acts only on the proxy checkbox, so a new emulation mode takes effect only
	// when Apply is pressed.
	appNameChoice.addItemListener(this);
 	appNameChoice.addItem("none");
	appNameChoice.addItem("ns6");
	appNameChoice.addItem("ie");
	mainPanel.add(appNameLab);
	mainPanel.add(appNameChoice);
	//HomePage
        homePage = new TextField(20);
        mainPanel.add(new Label("Home Page:"));
        mainPanel.add(homePage);
	//SearchPage
        searchPage = new TextField(20);
        mainPanel.add(new Label("Search Page:"));
        mainPanel.add(searchPage);
	//Image Loading
	imgChkbtn = new Checkbox("Load Images");
        mainPanel.add(new Label(  "Images"));
        mainPanel.add(imgChkbtn);
	// Init Using Proxy Checkbox.!
	proxyChkbtn = new Checkbox("Use Proxy");
	// Toggling this checkbox enables or disables the proxy host and port fields at once through
	// itemStateChanged.
	proxyChkbtn.addItemListener(this);
        mainPanel.add(new Label(  "Proxy Settings"));
        mainPanel.add(proxyChkbtn);
	//Init Proxy Port Field
        proxyPort = new TextField(5);
        mainPanel.add(new Label("Proxy Port :"));
        mainPanel.add(proxyPort);
	// Init Proxy Host Field
	proxyHost = new TextField(15);
        mainPanel.add(new Label("Proxy Host :"));
        mainPanel.add(proxyHost);

        Button button = new Button("Clear Cache");
        button.setActionCommand("clearCache");
        button.addActionListener(this);
        clearCookies = new Button("Clear Cookies");
        clearCookies.setActionCommand("clearCookies");
        clearCookies.addActionListener(this);
        Button save = new Button("Apply");
        save.setActionCommand("save");
        save.addActionListener(this);
        Button close = new Button("Close");
        close.setActionCommand("exit");
        close.addActionListener(this);

        buttonPanel.add(button);
        buttonPanel.add(clearCookies);
        buttonPanel.add(save);
        buttonPanel.add(close);

        // This has to run after every field above exists, because it writes into each of them and
        // sets their enabled state.
        refreshContents();

        this.add(mainPanel,BorderLayout.CENTER);
        this.add(buttonPanel,BorderLayout.SOUTH);

        refreshScreen();
    }
    public void show()
    {
	refreshScreen();
	super.show();
    }

    public void itemStateChanged(ItemEvent ie){
	if( ie.getItemSelectable() == proxyChkbtn){
	    proxyHost.setEnabled(proxyChkbtn.getState());
	    proxyPort.setEnabled(proxyChkbtn.getState());
	}
    }

    public void actionPerformed(ActionEvent e) {

        String cmd = e.getActionCommand();
	// Interning makes the == comparisons against the string literals below compare contents,
	// whatever String instance the event carries.
	cmd = cmd.intern();
        if(cmd == "save") {

	    prefs.setHomePage(homePage.getText());
	    prefs.setSearchPage(searchPage.getText());
	    prefs.setUsingProxy(proxyChkbtn.getState());
	    prefs.setProxyHost(proxyHost.getText());
	    prefs.setProxyPort(proxyPort.getText());
	    prefs.setAppName(appNameChoice.getSelectedItem());
	    // BrowserPane is told about image loading only when the checkbox differs from the stored
	    // value, so pressing Apply without a change does not trigger it.
	    if( prefs.getLoadImages() != imgChkbtn.getState()){
		prefs.setLoadImages(imgChkbtn.getState());
		m_BrowserPane.imageLoadingChange();
	    }

	    // Proxy and emulation properties are pushed only when the preferences report a change, but
	    // write runs on every Apply.
	    if (prefs.isModified()) {
		prefs.setProxyProps();
		prefs.setEmulationProps();
	    }
	    prefs.write();

	    // Without the CacheManager class the preferences are still written, but no subsystem is
	    // reconfigured here.
	    if(nameToClass("ice.net.CacheManager") != null){
		Preferences.getInstance().setAllProps();
		ConfigurationManager configMng = ConfigurationManager.getInstance();

		configMng.configureMemoryManager();
		configMng.configureCache();
		configMng.configureStreamHandling();
		configMng.configureCookies();
		configMng.configureAuthentication();
		configMng.configureProxy();
		configMng.configureSSL();
	    }
        }else if(cmd == "exit"){
	    // Reloading the fields first throws away edits that were not applied, so the dialog
	    // reopens showing the stored values.
	    refreshContents();
            finished();
        }else{
            // Both clear commands do nothing unless CacheManager can be loaded; clearing cookies
            // also disables its button, while clearing the cache leaves the buttons as they are.
            if(cmd == "clearCookies" || cmd == "clearCache")
		if(nameToClass("ice.net.CacheManager") != null){
		    ConfigurationManager configMng = ConfigurationManager.getInstance();
		    if(cmd=="clearCookies"){
			configMng.clearCookies();
			clearCookies.setEnabled(false);
		    }else{
			if(cmd=="clearCache")
			    configMng.clearCache();
		    }
		}
        }
    }


    public void finished() {
        hide();
    }



    /** Reloads the fields from the preferences. */
    public void refreshContents() {
	String appName;

	// A null emulation name falls back to the "none" entry.
	if((appName = prefs.getAppName()) != null)
	    appNameChoice.select(appName);
	else
	    appNameChoice.select("none");

	String home;
	// A null home or search page leaves the field's current text in place instead of clearing it.
	if ((home = prefs.getHomePage()) != null)
            homePage.setText(home);

	String search;
	if ((search = prefs.getSearchPage()) != null)
	    searchPage.setText(search);

	// Is using proxy
	proxyChkbtn.setState(prefs.isUsingProxy());

	// Images
	imgChkbtn.setState(prefs.getLoadImages());

	// Proxy Host
	String proxy;
	if ((proxy = prefs.getProxyHost())!= null)
	    proxyHost.setText(proxy);
	// The host and port fields follow the checkbox state loaded just above, matching what
	// itemStateChanged does later.
	proxyHost.setEnabled(proxyChkbtn.getState());

	// Proxy Port
	String port;
	if ((port = prefs.getProxyPort())!= null)
	    proxyPort.setText(port);
	proxyPort.setEnabled(proxyChkbtn.getState());

	// enable the cleanCookie Button
	if(nameToClass("ice.net.CacheManager") != null){
	    // The button is enabled only when at least one cookie name is listed; a null or empty list
	    // disables it, and without CacheManager its state is left untouched.
	    String [] cookieNames = ConfigurationManager.getInstance().listCookies();
	    if(cookieNames== null || cookieNames.length==0)
		clearCookies.setEnabled(false);
	    else
		clearCookies.setEnabled(true);
	}
    }
}
