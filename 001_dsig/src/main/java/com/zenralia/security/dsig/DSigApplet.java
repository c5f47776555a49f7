package com.zenralia.security.dsig;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

public class DSigApplet extends JApplet {
    private JTextArea readerPrompt;
    JComboBox readerCombo;
    private JTextArea documentsInfo;
    private JTable pendingTable;
    private JButton selectAllPendingButton;
    private JButton deselectAllPendingButton;
    private JButton viewPendingButton;
    private JButton signButton;
    private JTextArea signedInfo;
    private JTable signedTable;
    private JScrollPane signedScrollPane;
    private JButton selectAllSignedButton;
    private JButton deselectAllSignedButton;
    private JButton viewSignedButton;
    private ActionListener actionListener;
    private PendingDocumentsModel pendingModel;
	private SignedDocumentsModel signedModel;
	private CardListModel readerModel = null;
	String sessionId;
	static DSigApplet instance;

    public void init() {
        instance = this;

        final DSigApplet rif = this;

        try{
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }catch(Exception e){}

        JPanel p = new JPanel();
        p.setBackground(Color.WHITE);
        p.setComponentOrientation(java.awt.ComponentOrientation.RIGHT_TO_LEFT);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        p.setLayout(layout);
        add(p);

        Font font = new Font("Sans-serif", Font.PLAIN, 12);

        ArrayList elenco = new ArrayList();
        readerModel = new CardListModel(elenco);
        pendingModel = new PendingDocumentsModel();
        signedModel = new SignedDocumentsModel();
        //Crea l'action listener
        actionListener = new ActionHandler(rif, pendingModel, signedModel, readerModel);
        //Crea le componenti dell'ui
        readerPrompt = new JTextArea();
        readerPrompt.setEditable(false);
        readerPrompt.setText("Selezionare un lettore di smart card:");
        readerPrompt.setFont(font);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 1;

        p.add(readerPrompt, gbc);

        readerCombo = new JComboBox(readerModel);
        readerCombo.setActionCommand(ActionHandler.SELECT_READER);
        readerCombo.addActionListener(actionListener);
        GridBagConstraints gbcRC = new GridBagConstraints();

        gbcRC.fill = GridBagConstraints.HORIZONTAL;
        gbcRC.gridx = 0;
        gbcRC.gridy = 2;

        p.add(readerCombo, gbcRC);

        //Crea la sezione relativa ai documenti da firmare
        documentsInfo = new JTextArea();
        documentsInfo.setFont(font);
        documentsInfo.setText("\nL'utente e' a conoscenza chiaramente e senza ambiguita' dei dati contenuti nel presente documento\ne dichiara espressamente di voler firmare.\n\nElenco dei documenti da firmare:");
        documentsInfo.setEditable(false);

        gbcRC.fill = GridBagConstraints.HORIZONTAL;
        gbcRC.gridx = 0;
        gbcRC.gridy = 3;

        p.add(documentsInfo, gbcRC);

      //Crea la tabella
        pendingTable = new JTable(pendingModel);
        pendingModel.setTable(pendingTable);

        pendingTable.setDefaultRenderer(JProgressBar.class, new ProgressBarRenderer( pendingTable.getDefaultRenderer(JProgressBar.class)));

        JScrollPane scrollPane = new JScrollPane(pendingTable);
        pendingTable.setFillsViewportHeight(false);

        GridBagConstraints gbc2 = new GridBagConstraints();

        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.gridx = 0;
        gbc2.gridy = 4;
        gbc2.weighty = 3.0;

        p.add(scrollPane, gbc2);

        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        panel.setOpaque(false);

        deselectAllPendingButton = new JButton("Deseleziona tutti");
        deselectAllPendingButton.setActionCommand(ActionHandler.DESELECT_ALL_PENDING);
        deselectAllPendingButton.addActionListener(actionListener);

        selectAllPendingButton = new JButton("Seleziona tutti");
        selectAllPendingButton.setActionCommand(ActionHandler.SELECT_ALL_PENDING);
        selectAllPendingButton.addActionListener(actionListener);
        selectAllPendingButton.setPreferredSize(deselectAllPendingButton.getPreferredSize());

        viewPendingButton = new JButton("Visualizza");
        viewPendingButton.setActionCommand(ActionHandler.VIEW_PENDING);
        viewPendingButton.addActionListener(actionListener);
        viewPendingButton.setPreferredSize(deselectAllPendingButton.getPreferredSize());

        if(Desktop.isDesktopSupported()){
            panel.add(viewPendingButton);
        }


        signButton = new JButton("Firma");
        signButton.setActionCommand(ActionHandler.SIGN);
        signButton.setPreferredSize(deselectAllPendingButton.getPreferredSize());
        signButton.addActionListener(actionListener);
        panel.add(signButton);

        gbc2 = new GridBagConstraints();

        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.gridx = 0;
        gbc2.gridy = 5;

        p.add(panel, gbc2);

        //Crea la sezione relativa ai documenti firmati
        signedInfo = new JTextArea();
        signedInfo.setEditable(false);
        signedInfo.setText("Elenco documenti firmati:");
        signedInfo.setFont(font);

        gbc2 = new GridBagConstraints();

        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.gridx = 0;
        gbc2.gridy = 6;

        p.add(signedInfo, gbc2);

      //Crea la tabella
        signedTable = new JTable(signedModel);
        signedModel.setTable(signedTable);

        signedTable.setDefaultRenderer(JProgressBar.class, new ProgressBarRenderer( signedTable.getDefaultRenderer(JProgressBar.class)));

        signedScrollPane = new JScrollPane(signedTable);
        signedTable.setFillsViewportHeight(false);

        gbc2 = new GridBagConstraints();

        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.gridx = 0;
        gbc2.gridy = 7;
        gbc2.weighty = 3.0;

        p.add(signedScrollPane, gbc2);

        JPanel panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        panel2.setOpaque(false);


        deselectAllSignedButton = new JButton("Deseleziona tutti");
        deselectAllSignedButton.setActionCommand(ActionHandler.DESELECT_ALL_SIGNED);
        deselectAllSignedButton.addActionListener(actionListener);

        selectAllSignedButton = new JButton("Seleziona tutti");
        selectAllSignedButton.setActionCommand(ActionHandler.SELECT_ALL_SIGNED);
        selectAllSignedButton.addActionListener(actionListener);
        selectAllSignedButton.setPreferredSize(selectAllSignedButton.getPreferredSize());

        viewSignedButton = new JButton("Visualizza");
        viewSignedButton.setActionCommand(ActionHandler.VIEW_SIGNED);
        viewSignedButton.addActionListener(actionListener);
        viewSignedButton.setPreferredSize(deselectAllSignedButton.getPreferredSize());

        panel2.add(viewSignedButton);

        actionListener = new ActionHandler(rif, pendingModel, signedModel, readerModel);

        if(Desktop.isDesktopSupported()){
        	gbc2 = new GridBagConstraints();

            gbc2.fill = GridBagConstraints.BOTH;
            gbc2.gridx = 0;
            gbc2.gridy = 8;

            p.add(panel2, gbc2);
        }

        setSignedControlsEnabled(false);

        //Esegue il watcher in background
        ReaderWatcher wt = new ReaderWatcher(rif);
        wt.execute();
    }

    public void start(){
		sessionId = this.getParameter("sessionid");

        try {
			JSObject win = JSObject.getWindow(this);
			JSObject docs = (JSObject) win.eval("getDocuments()");
			int length = 0;
			try{
				length = (Integer) win.eval("getDocuments().length");
			}catch(ClassCastException cce){
				length = ((Double) win.eval("getDocuments().length")).intValue();
			}
			for (int i = 0; i < length; i++) {
				JSObject file = (JSObject) docs.getSlot(i);
				String nome = (String) file.getSlot(0);
				String url = (String) file.getSlot(1);
				String sign = (String) file.getSlot(2);
				String upload = (String) file.getSlot(3);
				String target = (String) file.getSlot(4);
				pendingModel.addDocument(nome, url, sign, sessionId, upload, target);
			}
        }catch (Exception e) {
			System.err.println("Impossibile richiamare getDocuments()");
			e.printStackTrace();
		}
	}

    public final void setReaderControlsEnabled(boolean enabled) {
        readerCombo.setEnabled(enabled);
        readerPrompt.setEnabled(enabled);
    }

    public final void setSignEnabled(boolean enabled){
        signButton.setEnabled(enabled);
    }

    public static void showError(String message){
		JOptionPane.showMessageDialog(null, message, "Errore", JOptionPane.ERROR_MESSAGE);
	}

	public static void showWarning(String message){
		JOptionPane.showMessageDialog(null, message, "Attenzione", JOptionPane.WARNING_MESSAGE);
	}

	public final void setSignedControlsEnabled(boolean enabled){
		signedInfo.setEnabled(enabled);
        signedScrollPane.setEnabled(enabled);
        viewSignedButton.setEnabled(enabled);
	}
}
