/*
 * Working stand-in for the framework library's eddydata.modelo.janela.DlgProgresso, which no
 * registry serves. Written from its callers in package obtanix: a modeless dialog with a status
 * text and a progress bar, shown while the caller keeps working.
 */
package eddydata.modelo.janela;

import java.awt.BorderLayout;
import java.awt.Dialog;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class DlgProgresso extends JDialog {

    private final JLabel label = new JLabel("Aguarde...");
    private final JProgressBar barra = new JProgressBar();

    public DlgProgresso(Dialog owner) {
        this(owner, 0, 100);
    }

    public DlgProgresso(Dialog owner, int min, int max) {
        super(owner, false);
        setTitle("Aguarde");
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        barra.setMinimum(min);
        barra.setMaximum(max);
        JPanel painel = new JPanel(new BorderLayout(0, 8));
        painel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        painel.add(label, BorderLayout.NORTH);
        painel.add(barra, BorderLayout.CENTER);
        setContentPane(painel);
        pack();
        setSize(Math.max(getWidth(), 380), getHeight());
        setLocationRelativeTo(owner);
    }

    /** The status text. */
    public JLabel getLabel() {
        return label;
    }

    public void setMinProgress(int min) {
        barra.setMinimum(min);
    }

    public void setMaxProgress(int max) {
        barra.setMaximum(max);
    }

    public void setProgress(int valor) {
        barra.setValue(valor);
    }

    public void setIndeterminado(boolean indeterminado) {
        barra.setIndeterminate(indeterminado);
    }
}
