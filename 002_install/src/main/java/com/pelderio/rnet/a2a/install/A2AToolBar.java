package com.pelderio.rnet.a2a.install;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;

/**
 * This class creates a tool bar with button for simple processing like<br>
 * save <code>Properties</code> or register a service with the <code>A2AService</code><br>
 * installer.<br>
 *
 * @see JToolBar
 */
public class A2AToolBar extends JToolBar implements ActionListener,Runnable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Static so the static enable, disable and query methods can reach it. Those methods require a
     * toolbar to have been constructed first.
     */
    private static JButton saveButton = null;
    //save button on the toolbar
    
    public static JButton registerButton = null;
    //register button on the toolbar
    
    private JButton unregisterButton = null;
    //unregister button on the toolbar
    
    private JButton shortcutButton,stopSvcButton;
    
    public static JButton startSvcButton = null;
    
    private JButton testButton;
    
    public static void disableSaveButton() {
        saveButton.setEnabled(false);
    }
    
    public static void enableSaveButton() {
        saveButton.setEnabled(true);
    }
    
    public static boolean isSaveButtonEnabled() {
        return saveButton.isEnabled();
    }
    
    Properties props = null;
    
    A2ADico dico = null;

    /**
     * The method initialiazes the values of the buttons and sets in the toolbar.<br>
     * Gets the icons path and the command lines of the installation utilities from the A2A properties file,<br>
     * then creates the buttons and assigns them their respectives characteristics.
     */
    public A2AToolBar() {
        props = A2AInstall.props;
        dico = A2AInstall.dico;
        
        //the icon associated to the buttons in the toolbar.
        ImageIcon icon = null;
        
        //save button icon
        icon = A2AInstall.getImageIcon(props.getProperty("button.save.icon"));
        saveButton = new JButton(icon);
        saveButton.setToolTipText(dico.translate("button.save.tip"));
        saveButton.addActionListener(new A2ASaveListener());
        
        //register button icon
        icon = A2AInstall.getImageIcon(props.getProperty("button.register.icon"));
        registerButton = new JButton(icon);
        registerButton.setToolTipText(dico.translate("button.register.tip"));
        String commandLine = A2AInstall.props.getProperty("a2a.register"); //Command line batch
        registerButton.addActionListener(
            new A2ALaunchBatchListener(
                commandLine
                , "registerSvc"
                , registerButton
                ));
        
        //uninstall button icon
        icon = A2AInstall.getImageIcon(props.getProperty("button.unregister.icon"));
        unregisterButton = new JButton(icon);
        unregisterButton.setToolTipText(dico.translate("button.unregister.tip"));
        commandLine = A2AInstall.props.getProperty("a2a.unregister"); //Command line batch
        unregisterButton.addActionListener(
            new A2ALaunchBatchListener(
                commandLine
                , "unregisterSvc"
                , unregisterButton
                ));
        
        //shorcutbutton icon
        icon = A2AInstall.getImageIcon(props.getProperty("button.shortcut.icon"));
        shortcutButton = new JButton(icon);
        shortcutButton.setToolTipText(dico.translate("button.shortcut.tip"));
        commandLine = A2AInstall.props.getProperty("a2a.createShortcuts"); //Command line batch
        shortcutButton.addActionListener(
            new A2ALaunchBatchListener(
                commandLine
                , "createShortcuts"
                , shortcutButton
                ));
        
        //launch svc button icon
        icon = A2AInstall.getImageIcon(props.getProperty("button.startsvc.icon"));
        startSvcButton = new JButton(icon);
        startSvcButton.setToolTipText(dico.translate("button.startsvc.tip"));
        commandLine = A2AInstall.props.getProperty("a2a.startSvc"); //Command line batch
        startSvcButton.addActionListener(
            new A2ALaunchBatchListener(
                commandLine
                , "startSvc"
                , startSvcButton
                ));
        
        
        //stop svc button icon
        icon = A2AInstall.getImageIcon(props.getProperty("button.stopsvc.icon"));
        stopSvcButton = new JButton(icon);
        stopSvcButton.setToolTipText(dico.translate("button.stopsvc.tip"));
        commandLine = A2AInstall.props.getProperty("a2a.stopSvc"); //Command line batch
        stopSvcButton.addActionListener(
            new A2ALaunchBatchListener(
                commandLine
                , "stopSvc"
                , stopSvcButton
                ));
        //test button icon
        icon = A2AInstall.getImageIcon(props.getProperty("button.test.icon"));
        testButton = new JButton(icon);
        testButton.setToolTipText(dico.translate("button.test.tip"));
        testButton.addActionListener(this);
        
        add(saveButton);
        add(registerButton);
        add(unregisterButton);
        add(shortcutButton);
        add(startSvcButton);
        add(stopSvcButton);
        add(testButton);
        
        setFloatable(false);
    }
    
    
    
    public void actionPerformed(ActionEvent e) {
        // The test button stays disabled until run() finishes, so only one test runs at a time.
        testButton.setEnabled(false);
        progressDialog = new JDialog(A2AInstall.ui);
        progressDialog.getContentPane().setLayout(new BoxLayout(progressDialog.getContentPane(),BoxLayout.Y_AXIS));
		progressDialog.setTitle(A2AInstall.dico.translate("progressBar.title"));
		JLabel label = new JLabel(A2AInstall.dico.translate("test.label"));
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		
		progressDialog.getContentPane().add(Box.createRigidArea(new Dimension(0,10)));
		progressDialog.getContentPane().add(label);
		progressDialog.getContentPane().add(Box.createRigidArea(new Dimension(0,10)));
		progressDialog.getContentPane().add(progressBar);
		progressDialog.getContentPane().add(Box.createRigidArea(new Dimension(0,10)));
		progressDialog.pack();
		// Centres the dialog on the main window. With the window at x = 100 and 800 wide, and a
		// dialog 200 wide, x = 100 + 300 = 400.
		progressDialog.setLocation(
				A2AInstall.ui.getLocation().x + (A2AInstall.ui.getWidth() - progressDialog.getSize().width)/2,
				A2AInstall.ui.getLocation().y + (A2AInstall.ui.getHeight() - progressDialog.getSize().height)/2
				);
		// The dialog is modeless, so setVisible returns and the test runs on its own thread.
		progressDialog.setVisible(true);
		new Thread(this).start();
    }
    
    JDialog progressDialog = null;

	public void run() {
		// This code is kept when testRequest throws an IOException. Success is "0000" followed by
		// the elapsed milliseconds, so "0000153" shows 153. Any other code selects the message key
		// "test.errCode." plus that code.
		String returnCode = "0900";
		try {
			returnCode = testRequest();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		progressDialog.setVisible(false);
		if(returnCode.startsWith("0000")){
			JOptionPane.showMessageDialog(
					A2AInstall.ui,
					A2AInstall.dico.translate("test.success", returnCode.substring(4)), 
					A2AInstall.dico.translate("success"), 
					JOptionPane.INFORMATION_MESSAGE
					);
		}else{
			JOptionPane.showMessageDialog(
					A2AInstall.ui,
					A2AInstall.dico.translate("test.errCode."+returnCode),
					A2AInstall.dico.translate("err.error"), 
					JOptionPane.ERROR_MESSAGE
					);
		}
		testButton.setEnabled(true);
	}
	
	private String testRequest() throws IOException{
    	
    	String request = A2AInstall.mainProps.getProperty("testClient.request");
    	String file = new String();
    	int taille = 32768; // un peu grand peut etre
    	char[] cbuf = new char[taille];
    	BufferedReader br = null;
		br = new BufferedReader(new FileReader(request));
		// A single read is made, so at most 32768 characters of the request file are sent; an empty
		// file reads -1 and sends nothing.
		int nbCaractereLus = br.read(cbuf,0,taille);
		file = new String(cbuf,0,Math.max(nbCaractereLus,0));
		br.close(); // le fichier n'est plus utilisé
		StringBuffer sb = new StringBuffer();
		// Wraps the request as <A2A application="..." service="..." dealerId="..."> followed by
		// the file and </A2A>.
		sb.append("<A2A application=\""); // quel programme utilise l'auraconnexion ?
		String appli = A2AInstall.mainProps.getProperty("testClient.appli").trim();
		sb.append(appli);

		sb.append("\" service=\"");
		String service = A2AInstall.mainProps.getProperty("testClient.service").trim();
		sb.append(service);
		sb.append("\" dealerId=\"");
		String dealerId = A2ACertificateManager.getCertProperty("dealerId");
		// Without a dealer ID no connection is attempted and "0901" is returned.
		if(dealerId == null || dealerId.length() == 0){
			return "0901";
		}
		sb.append(dealerId);
		sb.append("\">");
		sb.append(file); //ajout du fichier xml
		sb.append("</A2A>");

		int port;
		Socket sock = null;
		port = Integer.parseInt(A2AInstall.mainProps.getProperty("server.port").trim());

		try{
			// The service is reached on the loopback address at "server.port". ConnectException is
			// caught before its superclass IOException: a refused connection gives "0902", other
			// failures give "0905".
			sock = new Socket("127.0.0.1", port);
		}
		catch(ConnectException e){
			return "0902";
		}
		catch(IOException e){
			return "0905";
		}
		
		// The file is read relative to the working directory. An IOException here or in
		// setSoTimeout propagates to run(), which then reports "0900".
		File f = new File("config",service+".properties");
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
	
		// delai_retour is in milliseconds, as the service reads it. A value of 0 sets no timeout,
		// and the read can then block indefinitely.
		int timeout = Integer.parseInt(p.getProperty("delai_retour").trim());
		sock.setSoTimeout(timeout);
		
		String code = "0900";
		BufferedWriter dataOut = null;
		try
		{
			Date debut = new Date();
			dataOut = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
	        dataOut.write(sb.toString());
	        dataOut.flush();
	        
	        br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			// la chaine de lecture
			cbuf = new char[taille];
			// construction de la chaine de lecture
			sb = new StringBuffer();
			int i = -1;
	
			// Reads until the stream ends or the closing </A2A> tag arrives, so the service need
			// not close the connection.
			while( (nbCaractereLus = br.read(cbuf,0,taille)) != -1){
				sb.append(cbuf,0,nbCaractereLus);
				if(sb.indexOf("</A2A>") != -1) break;
			}

			i = sb.indexOf("returnCode=\"");
			nbCaractereLus  = -1;
			cbuf            = null;
			if (i != -1) {
				// 12 is the length of returnCode=" so for returnCode="0000" the substring is 0000.
				// Without that attribute, code stays "0900".
				int pos = i+12;
				code = sb.substring(pos,sb.indexOf("\"",pos));
			}
			
			long end = new Date().getTime();
			// The elapsed time covers sending, waiting and parsing. It is appended only for an
			// exact "0000".
			long delta = end - debut.getTime();
			
			if(code.compareTo("0000") == 0) code = "0000"+String.valueOf(delta);
			
			return code;
			
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			// A read that exceeds delai_retour gives "0903". SocketTimeoutException is caught
			// before the wider IOException.
			code = "0903";
			return code; // le service n'a pas repondu dans les 'delai_retour' -> exception auraconnexion
		} catch (IOException e){
			e.printStackTrace(); 
			// Other write or read failures give "0904".
			code    = "0904";
			return code; // probleme d'ecriture sur le service ... -> exception auraconnexion
		} finally{
			// Runs on every return from the try block, closing the writer, the reader and the
			// socket.
			if(dataOut != null) dataOut.close();
			if(br != null) br.close();
			if(sock != null) sock.close(); // je ferme la connexion
		}
    }

}
