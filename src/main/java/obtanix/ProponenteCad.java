/*
 * Builds the credentialing screen from PregaoCad's proponent table and its key handler. The
 * constructor first lets the superclass build everything, then clears the panel and lays out only
 * a title, a row of links, the table and two buttons. Every link forwards to modeloTeclas, so a
 * click does exactly what the matching table key does. salvar and cancelarCredenciamento are the
 * only two ways out, and both end with fechar.
 */
package obtanix;

import componente.Acesso;
import componente.EddyLinkLabel;

import eddydata.modelo.tabela.StatusTabela;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * "Credenciamento": the bidders of the session (OBTANIX_PROPONENTE). It is the proponent table of
 * PregaoCad (code or name of the supplier, inserted, altered and removed with the links or the
 * table keys), shown in place of the session's links. Rows are written to this screen's own
 * transaction; "Salvar & Fechar" commits them, "Cancelar" drops them.
 */
public class ProponenteCad extends PregaoCad {

    public ProponenteCad(Acesso acesso, String[] chave) {
        // After the superclass builds its components, removeAll discards only its layout. The
        // tblItem and modeloTeclas fields stay in use below.
        super(acesso, chave, false);
        removeAll();
        setLayout(new BorderLayout());

        JLabel lbTitulo = new JLabel("Credenciamento");
        lbTitulo.setFont(new Font("Bitstream Vera Sans", 1, 11));
        lbTitulo.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        add(lbTitulo, BorderLayout.NORTH);

        JPanel pnlLinks = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 2));
        pnlLinks.add(link("Inserir", () -> modeloTeclas.invocarInserir()));
        pnlLinks.add(link("Alterar", () -> modeloTeclas.invocarAlterar()));
        pnlLinks.add(link("Salvar", () -> modeloTeclas.invocarSalvar()));
        pnlLinks.add(link("Cancelar", () -> modeloTeclas.invocarCancelar()));
        pnlLinks.add(link("Remover", () -> modeloTeclas.invocarRemover()));
        JPanel pnlCentro = new JPanel(new BorderLayout());
        pnlCentro.add(pnlLinks, BorderLayout.NORTH);
        // The table is reattached inside a scroll pane, because removeAll took it out of this
        // panel.
        pnlCentro.add(new JScrollPane(tblItem), BorderLayout.CENTER);
        add(pnlCentro, BorderLayout.CENTER);

        JButton btnSalvarFechar = new JButton("Salvar & Fechar");
        btnSalvarFechar.setMnemonic('F');
        btnSalvarFechar.addActionListener(e -> salvar());
        JButton btnCancelar = new JButton("Cancelar");
        btnCancelar.setMnemonic('C');
        btnCancelar.addActionListener(e -> cancelarCredenciamento());
        JPanel pnlBaixo = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pnlBaixo.add(btnSalvarFechar);
        pnlBaixo.add(btnCancelar);
        add(pnlBaixo, BorderLayout.SOUTH);
    }

    public ProponenteCad(Acesso acesso, String[] chave, int fase) {
        this(acesso, chave);
    }

    private EddyLinkLabel link(String texto, Runnable acao) {
        EddyLinkLabel l = new EddyLinkLabel();
        l.setText(texto);
        l.setFont(new Font("Dialog", 1, 11));
        l.setForeground(new Color(0, 0, 153));
        // Any click on the label runs the action, whatever the click count or button.
        l.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                acao.run();
            }
        });
        return l;
    }

    /** Saves the row being edited, if any, then commits and closes. */
    private void salvar() {
        // A cell still being edited has not yet reached the model. Stopping the editor first makes
        // the typed value part of the save.
        if (tblItem.isEditing()) {
            tblItem.getCellEditor().stopCellEditing();
        }
        modeloTeclas.invocarSalvar();
        // If the table has not returned to navigation, the row was not saved. Nothing is committed
        // and the screen stays open for correction.
        if (modeloTeclas.getStatusTabela() != StatusTabela.NAVEGACAO) {
            return;
        }
        try {
            // A commit failure propagates unchecked, and fechar is never reached, so the screen
            // stays open.
            getTransacao().commit();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        fechar();
    }

    private void cancelarCredenciamento() {
        String[] opcoes = { "SIM", "NÃO" };
        // Option 0 is "SIM". Closing the dialog returns -1 and "NÃO" returns 1, and in both cases
        // the screen stays.
        if (JOptionPane.showOptionDialog(this, "Os proponentes não salvos serão perdidos. Confirma operação?", "Confirmação",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[0]) == 0) {
            fechar();
        }
    }
}
