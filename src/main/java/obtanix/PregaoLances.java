/*
 * Runs the verbal bidding stage of a procurement process on a Swing screen, one item at a time,
 * over one database connection with auto-commit turned off. The constructor loads the process,
 * queues its classified items in vetor_itens and loads the current item's quotations into
 * vetor_fornecedores. Suppliers then bid from the tail of that vector, and salvarLance writes each
 * bid or decline to OBTANIX_PREGAO_LANCE. Before each write, atualizarItemMapa stores a
 * ControleLance snapshot holding a savepoint under the round number, so atualizarRodadas can roll
 * a round back. An item ends when all but one supplier have declined, when it has no bidders or
 * when it is marked failed. proximoItem then takes the next item, and when none is left it settles
 * the winners, commits and closes the screen.
 */
package obtanix;

import componente.Acesso;
import componente.Callback;
import componente.EddyConnection;
import componente.EddyLinkLabel;
import componente.EddyNumericField;
import componente.EddyStatement;
import componente.Util;

import eddydata.modelo.ModeloCadastro;
import eddydata.modelo.tabela.EddyTableCellRenderer;
import eddydata.modelo.tabela.EddyTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Every handler reads and rewrites the same fields: item_atual, fornecedor_atual, the round
 * counter, preco_minimo and the limit. The order in which the handlers call proximoItem,
 * preencherTabela and proximoFornecedor is what keeps these fields consistent. iniciarCadastro
 * configures the ModeloCadastro base with the obtanix_processo table and its four-part key.
 */
public class PregaoLances extends ModeloCadastro {
    
    /**
     * fechar runs this after super.fechar(). While it is null, nobody is notified of the outcome.
     */
    private Callback callback;
    private Acesso acesso;

    private TipoOperacao operacao;
    private DlgBuscaProcesso.Processo processo;
    /**
     * All bids, savepoints and item status updates go through this connection. In this class it is
     * committed only when an item closes without bidders, when an item closes as not negotiated,
     * and at the final close-out of the process.
     */
    private EddyConnection transacao;

    /**
     * A snapshot taken by atualizarItemMapa just before an entry is written. It holds the
     * savepoint to roll back to, the round and decline count at that moment, and a copy of the
     * suppliers still to bid. atualizarRodadas restores from the first snapshot of a round.
     */
    public class ControleLance {
        public Savepoint sav;
        public int aux_rodada;
        public int aux_declinaram;
        public Vector vetor_fornecedores;

    }

    /**
     * Goes back one round after asking. atualizarRodadas(1) uses the first snapshot of the round
     * before the current one.
     */
    private void lbVoltarRodadaMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lbVoltarRodadaMouseClicked
        atualizarRodadas(1);
    }//GEN-LAST:event_lbVoltarRodadaMouseClicked

    /**
     * Restarts the current round after asking. It rolls back to the first snapshot stored for
     * aux_rodada.
     */
    private void lbReiniciarRodadaMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lbReiniciarRodadaMouseClicked
        atualizarRodadas(0);
    }//GEN-LAST:event_lbReiniciarRodadaMouseClicked

    /**
     * Checks the typed bid against the limit, has PregaoConfirmaLance confirm it, then takes a
     * snapshot and saves the bid.
     */
    private void lblConfirmaLanceMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblConfirmaLanceMouseClicked
        
        try {

            // The bid may not exceed lance_permitido, the limit proximoFornecedor last worked out;
            // lance_permitido passes through the two Util number helpers before the comparison.
            // When the grid holds exactly one row, the check is skipped. Example: with a limit of
            // 9.50, three rows and a bid of 9.60, the alert is shown and nothing is saved.
            if( txtLance.getDoubleValue() > Util.parseBrStrToDouble(Util.parseSqlToBrFloat(lance_permitido)) && eddyModel.getRowCount() != 1) {

                Util.mensagemAlerta("O valor do lance deve, necessariamente, ser menor ou igual ao lance mínimo");
                return;
            }
            
            PregaoConfirmaLance prg  = new PregaoConfirmaLance(acesso,
                                                               item_atual.nome,
                                                               fornecedor_atual.nome,
                                                               txtLance.getDoubleValue(),
                                                               !item_atual.julgar_total,
                                                               item_atual.quantidade);
            
            // The dialog is shown before anything is written. Its resultado alone decides whether
            // the bid is recorded.
            prg.setVisible(true);

            if( prg.resultado ) {

                // The snapshot must be taken before salvarLance, so that its savepoint comes
                // before the insert. Rolling back to it then removes this bid and everything
                // written after it.
                atualizarItemMapa();
                salvarLance(false, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The field is cleared and refocused whether the dialog was accepted, refused or an
        // exception was caught. The limit alert returns earlier, so there the typed value stays.
        txtLance.setText("");
        txtLance.requestFocus();
    }//GEN-LAST:event_lblConfirmaLanceMouseClicked

    /**
     * Records a decline for fornecedor_atual after confirmation.
     */
    private void lblDeclinaMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblDeclinaMouseClicked

        String[] opcoes = { "SIM", "NÃO" };
        
        if( JOptionPane.showOptionDialog(this, "O fornecedor está declinando. Confirma operação?", "Confirmação", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[0]) == 0 ) {
                        
            // salvarLance reads the amount from txtLance, so a decline is stored with the
            // supplier's standing value. Example: proposta 10.00, quantity 50 and julgar_total
            // set: 500.00 goes into the field, and salvarLance turns it back into a unit value of
            // 10.00.
            if( item_atual.julgar_total )
                txtLance.setValue(fornecedor_atual.proposta * item_atual.quantidade);
            else
                txtLance.setValue(fornecedor_atual.proposta);
            
            // As with a bid, the snapshot comes before the insert, so going back or restarting the
            // round can undo the decline.
            atualizarItemMapa();
            salvarLance(true, false);
        }
    }//GEN-LAST:event_lblDeclinaMouseClicked

    private void formFocusGained(FocusEvent evt) {//GEN-FIRST:event_formFocusGained
    }//GEN-LAST:event_formFocusGained

    /**
     * Leaves without saving. The rollback undoes everything on transacao since its last commit,
     * including the current item's bids. The screen then closes with resultado false.
     */
    private void btnCancelarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed

        String[] opcoes = { "SIM", "NÃO" };

        if( JOptionPane.showOptionDialog(this, "Os lances para o item atual serão perdidos. Confirma operação?", "Confirmacao", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[0]) == 0 ) {

            try {
                transacao.rollback();
            }catch(Exception e) {e.printStackTrace();}
            
            Util.mensagemAlerta("Licitação incompleta!");
            fechar(false);
        }
    }//GEN-LAST:event_btnCancelarActionPerformed

    /**
     * Opens PregaoReclassificarDesconsiderarFornecedor on the shared transaction with the live
     * supplier vector. When that screen calls back, the item is reloaded from its quotations in
     * round 1 and the first bidder is chosen again.
     */
    private void lblReclassificarMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblReclassificarMouseClicked

        PregaoReclassificarDesconsiderarFornecedor pr = new PregaoReclassificarDesconsiderarFornecedor(acesso,
                                                                                                        transacao,
                                                                                                        valorChavePrimaria,
                                                                                                        lbItem.getText(),
                                                                                                        item_atual.id_item,
                                                                                                        processo,
                                                                                                        vetor_fornecedores,
                                                                                                        new Callback() {

        public void acao() {

                                                                                                            // the item restarts: the snapshots of its former rounds would undo the change
                                                                                                            mapa_itens.clear();
                                                                                                            // preencherTabela resets the round and the decline
                                                                                                            // count and rebuilds vetor_fornecedores. iniciando
                                                                                                            // keeps its value here, so once the item has
                                                                                                            // started, proximoFornecedor takes its non-starting
                                                                                                            // path, which does not clamp the limit at 0.
                                                                                                            preencherTabela();
                                                                                                            proximoFornecedor();
                                                                                                        }
        });
        pr.setVisible(true);

    }//GEN-LAST:event_lblReclassificarMouseClicked

    /**
     * Marks the current item as failed after confirmation, then moves the screen on.
     */
    private void lblFracassarMouseClicked(MouseEvent evt) {//GEN-FIRST:event_lblFracassarMouseClicked

        if (!Util.confirmado("Deseja realmente considerar esse item como Fracassado?")) {
            return;
        }

        // Every quotation of the item gets unit value 0, CLASSIFICACAO 5000 and VENCEDOR 0.
        // preencherTabela skips rows at 5000 or above, so the item is then loaded with no bidders.
        String sql = "UPDATE OBTANIX_COTACAO SET VL_UNITARIO = 0, CLASSIFICACAO = 5000, VENCEDOR = 0 \n"
                   + "where ID_PROCESSO = ?\n"
                   + "and ID_MODALIDADE = " + processo.getId_modalidade() + "\n"
                   + "and ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"
                   + "and ID_EXERCICIO = " + Global.exercicio + "\n"
                   + "and ID_PROCESSO_ITEM = " + item_atual.id_item;

        try {

            // This update runs on the connection returned by acesso.getEddyConexao(), which is
            // committed and closed here. It does not use transacao or the savepoints kept in
            // mapa_itens.
            Connection c = acesso.getEddyConexao();
            PreparedStatement s = c.prepareStatement(sql);
            s.setString(1, processo.getId_processo());
            s.executeUpdate();
            s.close();
            c.commit();
            c.close();

            System.out.println(sql);

            // proximoItem does not remove the head of vetor_itens, so item_atual stays the failed
            // item. preencherTabela then loads no rows for it and numero_fornecedores becomes 0.
            // proximoFornecedor therefore closes the item with status 2, removes it and moves on
            // to the next item.
            proximoItem();
            preencherTabela();
            proximoFornecedor();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }//GEN-LAST:event_lblFracassarMouseClicked

    /**
     * One supplier in the bidding queue. proposta is its current unit price: it starts as the
     * quotation or the previous round's bid, and salvarLance overwrites it with each saved entry.
     */
    public class FORNECEDOR {
        
        public int id_fornecedor;
        public String nome;
        public double proposta;
        public boolean declinou;

        public FORNECEDOR(int id_fornecedor,
                            String nome,
                            double proposta,
                            boolean declinou) {

            this.id_fornecedor = id_fornecedor;
            this.nome = nome;
            this.proposta = proposta;
            this.declinou = declinou;
        }
    }
    /**
     * PregaoItem entries still to be bid, in ORDEM order. Element 0 is item_atual, and an item
     * leaves the queue only when it is closed.
     */
    private Vector vetor_itens = new Vector();
    /**
     * Suppliers still to bid in the current round, in grid order. The last element is the one
     * bidding. Because salvarLance removes from the tail after each entry, size minus one is also
     * the current supplier's grid row.
     */
    private Vector vetor_fornecedores = new Vector();
    /**
     * The round shown as "Nª RODADA". It starts at 1 for each item, keys mapa_itens and is written
     * to the RODADA column of each entry.
     */
    private int aux_rodada = 1;
    /**
     * The best unit price so far. It is first the first nonzero price loaded (quotation or
     * previous round's bid), then the unit value of each saved bid. The limit is derived from it.
     */
    private Double preco_minimo = 0.0;
    /**
     * Declines counted for the current item across all its rounds. preencherTabela resets it,
     * snapshots restore it, and together with numero_fornecedores it decides when bidding ends.
     */
    private int aux_declinaram = 0;
    /**
     * The number of suppliers loaded by preencherTabela for the item. It is set only there, so it
     * keeps the starting count through later rounds. Zero means the item has no bidders.
     */
    private int numero_fornecedores = 0;
    private boolean ultimo_fornecedor = false;
    /**
     * The four key values, in the order iniciarCadastro registers the key fields. They are also
     * handed on to the reclassify and negotiation screens.
     */
    private String[] valorChavePrimaria;
    /**
     * Set by fechar: true after a successful close-out of the process, false otherwise.
     */
    public boolean resultado;
    private FORNECEDOR fornecedor_atual;
    private PregaoItem item_atual;
    /**
     * When true, preencherItens loads only items whose PREGAO_STATUS is still NULL.
     */
    private boolean retomada;

    /**
     * Maps a round number to the snapshots taken in that round, in the order taken. proximoItem
     * clears it when an item starts, because the savepoints belong to the previous item's entries.
     */
    private HashMap<Integer,Vector> mapa_itens = new HashMap<Integer,Vector>();

    private int lance_atual = 0;

    private double lance_minimo;
    /**
     * The highest amount the confirm handler accepts. Depending on the criterion label, it is a
     * unit value or a total. On an item's first supplier it is clamped so it never goes below 0.
     */
    private double lance_permitido;

    /**
     * True from proximoItem until the first proximoFornecedor call for the item, which clamps the
     * limit at 0 and clears this flag.
     */
    private boolean iniciando = true;
    /**
     * Set after a saved decline. proximoFornecedor then keeps the previous limit and labels and
     * only changes the supplier name.
     */
    private boolean currentSupplierDec = false;
    /**
     * 0 when the first constructor is used. Any other value filters items by P.FASE and adds a
     * FASE column to each saved entry.
     */
    private int fase;
    
    /**
     * voltar_rodada 1 goes back one round, 0 restarts the current round, and -1 restarts without
     * asking. The transaction is rolled back to the savepoint of the first snapshot of the target
     * round. The grid and queue are then rebuilt from the bids of the round before it, or from the
     * quotations when the target is round 1.
     */
    private void atualizarRodadas(int voltar_rodada) {

        String pergunta = "Reiniciar rodada?";
        
        if( voltar_rodada == 1 )
            pergunta = "Voltar rodada?";

        String[] opcoes = { "SIM", "NÃO" };

        // -1 short-circuits the test, so the dialog is skipped. This is the path salvarLance uses
        // after the final classification.
        if( voltar_rodada == -1 || JOptionPane.showOptionDialog(this, pergunta, "Confirmacao", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[0]) == 0 ) {

            try{

                // -1 becomes 0 from here on, so both the arithmetic and the failure message treat
                // it as a restart.
                if( voltar_rodada == -1 ) voltar_rodada = 0;
                
                // If no snapshot exists for the target round, the map returns null. The get(0)
                // below then throws before the counter moves, and the catch shows the "cannot go
                // back or restart" message.
                Vector controle_lance_voltar_rodada = mapa_itens.get(aux_rodada - voltar_rodada);

                // Element 0 is the earliest snapshot of that round, taken before its first entry,
                // so the rollback undoes the whole round. Example: in round 3, going back uses the
                // round-2 list, aux_rodada becomes 2, and everything written since round 2's first
                // entry is undone.
                ControleLance controle_lance = (ControleLance)controle_lance_voltar_rodada.get(0);
                aux_rodada = aux_rodada - voltar_rodada;
                aux_declinaram  = controle_lance.aux_declinaram;
                vetor_fornecedores = (Vector)controle_lance.vetor_fornecedores.clone();
                currentSupplierDec = false; // the limit is worked out again for the round replayed
                
                try { transacao.rollback(controle_lance.sav); }catch(Exception e) {e.printStackTrace();}
                
                // The snapshots of the round and of the round left are dropped. Their savepoints
                // were released by the rollback.
                mapa_itens.remove(aux_rodada);
                mapa_itens.remove(aux_rodada + 1);

                // From round 2 on, the queue comes from the previous round's bids. aux_rodada is
                // lowered by one for atualizarTabela's RODADA filter and raised again afterwards.
                // Example: when going back to round 2, round-1 bids fill the grid and the label
                // reads "2ª RODADA".
                if( aux_rodada > 1 ) {

                    aux_rodada = aux_rodada - 1;
                    atualizarTabela();
                    proximoFornecedor();
                    
                    lbVoltarRodada.setEnabled(true);

                    aux_rodada = aux_rodada + 1;
                }
                else {

                    // Round 1 has no earlier bids, so the quotations are reloaded. preencherTabela
                    // also sets aux_rodada to 1 and the decline count to 0.
                    preencherTabela();
                    proximoFornecedor();

                    lbVoltarRodada.setEnabled(false);
                }

                lbRodada.setText(aux_rodada + "ª RODADA");

            } catch ( Exception e ) {

                // The message follows voltar_rodada as it stands now. A -1 call has already become
                // 0, so it gets the restart message.
                String mensagem = "Rodada encontra-se no início. Impossível reiniciar!";

                if( voltar_rodada == 1 )
                    mensagem = "Primeira rodada. Impossível voltar!";

                Util.mensagemAlerta(mensagem);

                e.printStackTrace();

                return;
            }
        }
    }

    /**
     * Builds the screen without a phase, so fase stays 0. The order matters: the components must
     * exist before iniciarTabela puts the grid into scrlItem. They must also exist before
     * iniciarCadastro fills the fields and labels, loads the process and possibly closes it.
     */
    public PregaoLances(Acesso acesso,
                        EddyConnection transacao,
                        String[] valorChavePrimaria,
                        boolean retomada ) {

        super(acesso);
        
        this.acesso = acesso;
        this.transacao = transacao;
        this.valorChavePrimaria = valorChavePrimaria;
        this.retomada = retomada;

        // Savepoints and the rollbacks in atualizarRodadas and btnCancelar depend on auto-commit
        // being off. A failure to switch it off is ignored.
        try {transacao.setAutoCommit(false); }catch(Exception e) {}
         
        initComponents();
        iniciarTabela();
        iniciarCadastro(valorChavePrimaria);

        // Replaces the placeholder text that initComponents gives lbRodada.
        lbRodada.setText("1ª RODADA");
    }

    /**
     * Same sequence as the first constructor, but keeps fase for the item filters and for the FASE
     * column of saved entries.
     */
    public PregaoLances(Acesso acesso,
                        EddyConnection transacao,
                        String[] valorChavePrimaria,
                        boolean retomada, int fase ) {

        super(acesso);

        this.acesso = acesso;
        this.transacao = transacao;
        this.valorChavePrimaria = valorChavePrimaria;
        this.retomada = retomada;
        this.fase = fase;

        try {transacao.setAutoCommit(false); }catch(Exception e) {}

        initComponents();
        iniciarTabela();
        iniciarCadastro(valorChavePrimaria);

        lbRodada.setText("1ª RODADA");
    }

    /**
     * Takes a savepoint and appends a snapshot of the round, the decline count and the queue to
     * the list for aux_rodada. If taking the savepoint fails, the exception is printed and no
     * snapshot is stored for that entry.
     */
    private void atualizarItemMapa() {
        
        try {

            ControleLance controle_lance = new ControleLance();
            
            controle_lance.sav = transacao.setSavepoint();
            controle_lance.aux_rodada = aux_rodada;
            controle_lance.aux_declinaram = aux_declinaram;
            // Vector.clone copies the list but not the FORNECEDOR objects, so a later proposta
            // change made by salvarLance also shows up in the snapshot.
            controle_lance.vetor_fornecedores = (Vector)vetor_fornecedores.clone();
            
            // resgata se existe

            Vector aux_vet;

            try {
            
                // For a round with no list yet, get returns null and add throws. The catch then
                // creates the list, so the first snapshot of a round sits at index 0.
                aux_vet = mapa_itens.get(aux_rodada);
                // adiciona o controle à rodada
                aux_vet.add(controle_lance);

            } catch (Exception e) {

                aux_vet = new Vector();
                aux_vet.add(controle_lance);
                mapa_itens.put(aux_rodada, aux_vet);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Loads the items already classified (JA_CLASSIFICADO = 1) into vetor_itens in ORDEM order,
     * then selects the first through proximoItem. A SQLException is rethrown unchecked and
     * propagates out of the constructor.
     */
    private void preencherItens(){

        String sql = "select id_processo_item, descricao, reducao, criterio, quantidade, ordem  \n" +
                     "from obtanix_processo_item P \n"+
                     "where P.ID_PROCESSO = ?\n"+
                     "and P.ID_MODALIDADE = " + processo.getId_modalidade() + "\n"+
                     "and P.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id) + "\n"+
                     "and P.ID_EXERCICIO = "+Global.exercicio + "\n"+
                     "and P.JA_CLASSIFICADO = 1";

        // When resuming, items that already have a PREGAO_STATUS are left out, so they are not bid
        // again.
        if (retomada)
            sql += "\nand P.PREGAO_STATUS IS NULL ";

        if (fase != 0)
            sql += "\nand P.FASE = "+fase;

        sql += "\norder by P.ORDEM";

        System.out.println("------------->"+sql);

        try {
            PreparedStatement ps = transacao.prepareStatement(sql);
            ps.setString(1, processo.getId_processo());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {

                PregaoItem I = new PregaoItem(rs.getInt(1), rs.getString(2), rs.getDouble(3), rs.getInt(4), rs.getDouble(5), rs.getInt(6), true);
                vetor_itens.add(I);
            }
            rs.getStatement().close();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

        proximoItem();
    }

    /**
     * Makes the head of vetor_itens the current item and resets per-item state. When the queue is
     * empty, get(0) throws, and the catch becomes the close-out. It checks that each item of the
     * process is finished, settles the winners' prices, commits and closes the screen.
     */
    private void proximoItem() {

        // iniciando makes the next proximoFornecedor clamp the limit. Clearing mapa_itens drops
        // the previous item's snapshots.
        iniciando = true;

        mapa_itens.clear();

        try {

            item_atual = (PregaoItem) vetor_itens.get(0);

            lbItem.setText(item_atual.ordem+" - "+item_atual.nome);

            // Criterio 0 and 2 are labelled as unit price and the others as global.
            // proximoFornecedor tells the two apart by this label's length: 28 characters versus
            // 26.
            if( item_atual.criterio == 0 || item_atual.criterio == 2 )
                lbCriterio.setText("Menor Preço Unitário do Item");
            else
                lbCriterio.setText("Menor Preço Global do Item");

            // A new item has no earlier round to go back to.
            lbVoltarRodada.setEnabled(false);

        } catch (Exception e) {

            // Reads every item of the process, filtered only by phase. Items the resume or
            // JA_CLASSIFICADO filters kept out of vetor_itens are checked as well.
            String sql = "select pregao_status, ID_PROCESSO_ITEM \n"+
                         "from obtanix_processo_item P \n"+
                         "where P.ID_PROCESSO = ?\n"+
                         "and P.ID_MODALIDADE = "+processo.getId_modalidade()+"\n"+
                         "and P.ID_ORGAO = "+Util.quotarStr(Global.Orgao.id)+"\n"+
                         "and P.ID_EXERCICIO = "+Global.exercicio;

            if (fase != 0)
                sql += "\nand P.FASE = "+fase;

            try {
            
                PreparedStatement psItens = transacao.prepareStatement(sql);
                psItens.setString(1, processo.getId_processo());
                ResultSet qry = psItens.executeQuery();

                while( qry.next() ) {

                    // item ainda não finalizado impede o encerramento
                    if( qry.getInt(1) != 2 ) {

                        // getInt reads a NULL pregao_status as 0, so such an item counts as
                        // pending. The loop stops at the first pending item, before the commit.
                        // Winner updates already made for earlier rows stay uncommitted on
                        // transacao.
                        Util.mensagemAlerta("Existem itens pendentes no processo!");
                        qry.getStatement().close();
                        qry.close();
                        fechar(false);
                        return;
                    }

                    // atualizar itens que terminaram o pregão e negociaram

                    // verificar se algum fornecedor no item ganhou
                    sql = "SELECT * FROM OBTANIX_COTACAO LC \n" +
                          "WHERE VENCEDOR = 2 \n" +
                         "AND ID_PROCESSO_ITEM = " + qry.getInt(2);

                    ResultSet qry2 = transacao.createEddyStatement().executeQuery(sql);

                    // When the item already has a quotation marked VENCEDOR 2, the update writes
                    // the VL_UNITARIO of the first such row read into every VENCEDOR 2 row of the
                    // item.
                    if( qry2.next() ) {

                        // se houver, atualizar o vencedor com o preço da cotação

                        sql = "UPDATE OBTANIX_COTACAO \n" +
                              "SET VL_UNITARIO = ? \n" +
                              "WHERE ID_PROCESSO_ITEM = ? \n" +
                              "AND VENCEDOR = 2";

                        PreparedStatement ps = transacao.prepareStatement(sql);

                        ps.setDouble(1, qry2.getDouble("VL_UNITARIO"));
                        ps.setInt(2,qry2.getInt("ID_PROCESSO_ITEM"));
                        
                        ps.executeUpdate();

                        qry2.getStatement().close();
                        qry2.close();

                    } else {

                        qry2.getStatement().close();
                        qry2.close();

                        // se não houver, atualizar o vencedor com o preço negociado

                        sql = "SELECT LPN.VALOR_UNITARIO, LPN.ID_FORNECEDOR \n" +
                              "FROM OBTANIX_PREGAO_NEGOCIACAO LPN \n" +
                              "INNER JOIN OBTANIX_COTACAO LC ON LC.ID_PROCESSO_ITEM = LPN.ID_PROCESSO_ITEM AND LC.ID_FORNECEDOR = LPN.ID_FORNECEDOR\n" +
                              "WHERE LPN.STATUS = 3 \n" +
                              "AND LPN.ID_PROCESSO_ITEM = " + qry.getInt("ID_PROCESSO_ITEM");

                        qry2 = transacao.createEddyStatement().executeQuery(sql);
                        // An item closed without a winner (failed, or no bidders) has no such
                        // negotiation and is skipped.
                        if( !qry2.next() ) continue;

                        sql = "UPDATE OBTANIX_COTACAO SET \n" +
                                "VL_UNITARIO = ?, \n" +
                                "VENCEDOR = 2" +
                                "\nWHERE ID_PROCESSO_ITEM = " + qry.getInt("ID_PROCESSO_ITEM") +
                                "\nAND ID_FORNECEDOR = " + qry2.getInt("ID_FORNECEDOR");


                        PreparedStatement ps;
                        ps = transacao.prepareStatement(sql);
                        ps.setDouble(1, qry2.getDouble("VALOR_UNITARIO"));
                        ps.executeUpdate();
                    }
                }

                // The commit comes only after every item has passed the pending check and all
                // winner updates have run.
                transacao.commit();
                qry.getStatement().close();
                qry.close();

                Double reducao = 0.0;

                if ( item_atual != null ) {

                    // Criterio 0 or 1 uses reducao as an amount; other criteria use it as a
                    // percent of preco_minimo. Example: criterio 2, reducao 5 and preco_minimo
                    // 20.00 give 1.00, so lance_minimo is 19.00.
                    if ( item_atual.criterio == 0 || item_atual.criterio == 1)
                        reducao = item_atual.reducao;
                    else
                        reducao = 0.01 * item_atual.reducao * preco_minimo;
                }

                lance_minimo = preco_minimo - reducao ;

                // At this point item_atual is still the last item processed, since vetor_itens is
                // empty, or null when no item was loaded.
                if( item_atual != null && item_atual.julgar_total )
                    lance_minimo = (preco_minimo - reducao ) * item_atual.quantidade;

            } catch( Exception ex ) {

                // Any failure in the close-out shows the error, rolls back transacao, including
                // bids not yet committed, and closes the screen with false.
                Util.erro("Falha ao encerrar a licitação.", ex);
                try { transacao.rollback(); }catch(Exception e2) {e2.printStackTrace();}
                fechar(false);
                return;
            }

            Util.mensagemInformacao("Licitação terminada com sucesso!");

            // true reaches the callback only from this successful close-out.
            fechar(true);

            return;
        }

        
    }

    /**
     * Picks the next supplier from the tail of the queue. Unless the last entry was a decline, it
     * also works out the limit and refreshes the proposal, best price and limit labels. When
     * numero_fornecedores is 0, the item has no bidders, so it is closed and skipped instead.
     */
    private void proximoFornecedor() {

        // Between suppliers of an item that has already started, lance_minimo follows
        // preco_minimo, either per unit or multiplied by the quantity when julgar_total is set.
        if( !iniciando && !currentSupplierDec ) {

            // pegar o minimo do item

            lance_minimo = preco_minimo;

            if( item_atual.julgar_total )
                lance_minimo = preco_minimo * item_atual.quantidade;
        }

        if( numero_fornecedores > 0 ) {

            // The tail opens each round. In round 1 that is the supplier with the highest
            // CLASSIFICACAO; in later rounds it is the one with the highest previous bid.
            fornecedor_atual = (FORNECEDOR)vetor_fornecedores.get(vetor_fornecedores.size() - 1);
            lbFornecedor.setText(fornecedor_atual.nome);

            // A decline leaves preco_minimo unchanged, so the limit, proposal and best-price
            // labels keep the previous supplier's values.
            if( !currentSupplierDec ) {

                Double reducao = 0.0;

                // Example: criterio 2, reducao 5 and preco_minimo 10.00 give 0.50 and a limit of
                // 9.50. Criterio 0 with reducao 0.10 gives a limit of 9.90.
                if( item_atual.criterio == 0 || item_atual.criterio == 1 )
                    reducao = item_atual.reducao;
                else
                    reducao = 0.01 * item_atual.reducao * preco_minimo;

                // Only "Menor Preço Unitário do Item" (28 characters) passes this test. Values are
                // then shown per unit; the else branch multiplies them by the quantity.
                if( lbCriterio.getText().length() > 26 ) {

                    lbProposta.setText("R$ " + Util.formatarDecimal("#,##0.0000", fornecedor_atual.proposta));
                    lbPrecoMinimo.setText("R$ " + Util.formatarDecimal("#,##0.0000", preco_minimo));

                    // On an item's first supplier, a negative limit is shown and stored as 0 and
                    // iniciando is cleared. Example: preco_minimo 0.30 with a fixed reducao of
                    // 0.50 gives -0.20, which becomes 0. Later suppliers get preco_minimo -
                    // reducao without the clamp.
                    if( iniciando ) {

                        if( preco_minimo - reducao < 0 ) {

                            lbValorLimite.setText("R$ " + Util.formatarDecimal("#,##0.0000", 0 ));
                            lance_permitido = 0.0;

                        } else {

                            lbValorLimite.setText("R$ " + Util.formatarDecimal("#,##0.0000", preco_minimo - reducao));
                            lance_permitido = preco_minimo - reducao;
                        }

                        iniciando = false;

                        lance_minimo = preco_minimo - reducao;

                        if( item_atual.julgar_total )
                            lance_minimo = (preco_minimo - reducao) * item_atual.quantidade;

                    } else {

                        lbValorLimite.setText("R$ " + Util.formatarDecimal("#,##0.0000", preco_minimo - reducao));
                        lance_permitido = preco_minimo - reducao;
                    }
                }

                else 
                {
                    lbProposta.setText("R$ " + Util.formatarDecimal("#,##0.0000", fornecedor_atual.proposta * item_atual.quantidade));
                    lbPrecoMinimo.setText("R$ " + Util.formatarDecimal("#,##0.0000", preco_minimo * item_atual.quantidade));

                    if( iniciando ) {

                        // Example: preco_minimo 10.00, reducao 0.50 and quantity 100 give a limit
                        // of 950.00, and the typed bid is compared against that total. A product
                        // of exactly 0 goes to the else branch, which shows the same 0.
                        if( (preco_minimo - reducao) * item_atual.quantidade > 0 ) {

                            lbValorLimite.setText("R$ " + Util.formatarDecimal("#,##0.0000", (preco_minimo - reducao) * item_atual.quantidade));
                            lance_permitido = (preco_minimo - reducao) * item_atual.quantidade;

                        } else {

                            lbValorLimite.setText("R$ " + Util.formatarDecimal("#,##0.0000", 0));
                            lance_permitido = 0.0;
                        }

                        iniciando = false;

                        lance_minimo = preco_minimo - reducao;

                        if( item_atual.julgar_total )
                            lance_minimo = (preco_minimo - reducao) * item_atual.quantidade;

                    } else {

                        lbValorLimite.setText("R$ " + Util.formatarDecimal("#,##0.0000", (preco_minimo - reducao) * item_atual.quantidade));
                        lance_permitido = (preco_minimo - reducao) * item_atual.quantidade;
                    }
                }
            }
        }

        else {

            try {

                EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
                // An item with no bidders is closed as negotiated with status 2 and committed. It
                // is then removed from the queue, and the screen recurses into the next item.
                String sql = "UPDATE OBTANIX_PROCESSO_ITEM SET PREGAO_NEGOCIADO = 'S', PREGAO_STATUS = 2 \n"
                           + "WHERE ID_PROCESSO_ITEM = " + item_atual.id_item;
                s.executeUpdate(sql);
                s.close();
                
                transacao.commit();

            } catch (Exception e) {

                e.printStackTrace();
            }

            // Removing the head and calling proximoItem advances to the next item.
            // currentSupplierDec is cleared so that the new item's limit is worked out.
            vetor_itens.removeElementAt(0);
            currentSupplierDec = false;

            proximoItem();
            // No item left: proximoItem has ended the process.
            if( vetor_itens.isEmpty() ) return;
            preencherTabela();
            proximoFornecedor();
        }
    }

    /**
     * Shows the process code, the object and "modality - name", then loads the items and the first
     * item's quotations and supplier. Both close paths defer fechar with invokeLater because the
     * callback is set only after construction.
     */
    private void exibirProcesso(final DlgBuscaProcesso.Processo processo) {

        String sql = "select P.ID_PROCESSO, P.OBJETO, P.ID_MODALIDADE || ' - ' || M.NOME \n"
                   + "from OBTANIX_PROCESSO P \n"
                   + "inner join OBTANIX_MODALIDADE M on M.ID_MODALIDADE = P.ID_MODALIDADE \n"
                   + "where P.ID_PROCESSO = ?"
                   + "\nand P.ID_MODALIDADE = "+processo.getId_modalidade();
        
        try {
            PreparedStatement ps = transacao.prepareStatement(sql);
            ps.setString(1, processo.getId_processo());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                txtCodigo.setText(rs.getString(1));
                txtObjeto.setText(rs.getString(2));
                txtModalidade.setText(rs.getString(3));
            }
            rs.getStatement().close();
            rs.close();
            
            preencherItens();
            // No item was left to bid, so the process was closed while loading; the caller sets
            // the callback and shows the dialog after this constructor, so the closing is redone then.
            if( item_atual == null ) {
                // resultado already holds what the close path in proximoItem passed to fechar, so
                // the deferred call reports the same outcome.
                SwingUtilities.invokeLater(() -> fechar(resultado));
                return;
            }
            preencherTabela();
            proximoFornecedor();
            // The items left had no bidder, so the process was closed while loading too.
            if( vetor_itens.isEmpty() ) SwingUtilities.invokeLater(() -> fechar(resultado));

        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The four key fields are registered in this order, so getValor()[0] is id_processo and
     * getValor()[1] is id_modalidade, which must parse as an int. pnlCentro is registered with the
     * base class before preencherCampos runs.
     */
    private void iniciarCadastro(String[] valorChavePrimaria) {
        super.setTabela("obtanix_processo");
        super.getChavePrimaria().addCampo("id_processo", Types.VARCHAR, null);
        super.getChavePrimaria().addCampo("id_modalidade", Types.INTEGER, null);
        super.getChavePrimaria().addCampo("id_exercicio", Types.INTEGER, null);
        super.getChavePrimaria().addCampo("id_orgao", Types.VARCHAR, null);
        super.setValor(valorChavePrimaria);

        super.addContainer(pnlCentro);
        operacao = TipoOperacao.alteracao;
        super.preencherCampos(true);

        processo = new DlgBuscaProcesso.Processo();
        processo.setId_modalidade(Integer.parseInt(getValor()[1]));
        processo.setId_processo(getValor()[0].replace("'", "")); // the key holds SQL literals; this screen binds the raw id

        exibirProcesso(processo);
    }

    /**
     * Stores resultado before closing, so the callback, which runs after super.fechar, and any
     * caller reading the public field see the outcome.
     */
    public void fechar(boolean resultado) {

        this.resultado = resultado;

        super.fechar();
        if (getCallback() != null) {
            getCallback().acao();
        }
    }

    /**
     * This reloads the current item's quotations, ordered by CLASSIFICACAO. Rows with
     * CLASSIFICACAO 5000 or above are excluded, which are the rows lblFracassar marks as failed. The
     * load also resets the round to 1 and the decline count to 0.
     */
    private void preencherTabela() {

        vetor_fornecedores.removeAllElements();
        eddyModel.clearRows();
        aux_declinaram = 0;
        aux_rodada = 1;
        lbRodada.setText("1ª RODADA");
        txtLance.setText("");
        
        String sql = "select F.nome, LC.vl_unitario, LC.quantidade, F.id_fornecedor \n"
                   + "from obtanix_cotacao LC\n"
                   + "inner join fornecedor F on F.ID_FORNECEDOR = LC.ID_FORNECEDOR\n"
                   + "where LC.ID_ORGAO = F.ID_ORGAO\n"
                   + "and LC.ID_FORNECEDOR = F.ID_FORNECEDOR\n"
                   + "and LC.ID_PROCESSO = ?"
                   + "\nand LC.ID_MODALIDADE = " + processo.getId_modalidade()
                   + "\nand LC.ID_ORGAO = " + Util.quotarStr(Global.Orgao.id)
                   + "\nand LC.ID_EXERCICIO = " + Global.exercicio
                   + "\nand LC.ID_PROCESSO_ITEM=" + item_atual.id_item
                   + "\nand LC.CLASSIFICACAO < 5000"
                   + "\norder by LC.CLASSIFICACAO";

        System.out.println(sql);

        try {
            PreparedStatement ps = transacao.prepareStatement(sql);
            ps.setString(1, processo.getId_processo());
            ResultSet rs = ps.executeQuery();

            // A valor_minimo of 0 means no base price yet. The first row with a nonzero price
            // becomes the base, and it and any rows before it show 0. Each later row shows its
            // percent above the base. Example: base 10.00 and a row at 12.50 give 25 and "25%".
            double valor_minimo = 0;
            Double d = 100.0;

            while (rs.next()) {
                
                EddyTableModel.Row r = eddyModel.addRow();

                r.setCellData(0, rs.getString(1));
                r.setCellData(1, Util.formatarDecimal("#,##0.0000", rs.getDouble(2)));

                if (valor_minimo == 0) {
                    r.setCellData(2, 0);
                    valor_minimo = rs.getDouble(2);
                    preco_minimo = Util.truncarValor(valor_minimo, 4);
                } else {

                    d = (rs.getDouble(2) / valor_minimo * 100) - 100;
                    String s = Util.parseSqlToBrFloat(d) + "%";
                    r.setCellData(2, s);
                }

                d = 100.0;

                // The total uses the quotation's own LC.quantidade, whereas atualizarTabela
                // multiplies by the item quantity.
                r.setCellData(3, Util.formatarDecimal("#,##0.0000", rs.getDouble(2) * rs.getDouble(3)));
                // Each supplier is queued in the same order as its grid row, which lets
                // salvarLance address the row through the queue size.
                FORNECEDOR F = new FORNECEDOR(rs.getInt(4), rs.getString(1), rs.getDouble(2), false);
                vetor_fornecedores.add(F);
                r.setCellData(4, "ATIVO");
            }

            // This is the only place numero_fornecedores is set, so later rounds do not change it.
            numero_fornecedores = vetor_fornecedores.size();

            rs.getStatement().close();
            eddyModel.fireTableDataChanged();

        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }
    private JTable tblItem;
    /**
     * The grid's model. preencherTabela and atualizarTabela rebuild its rows, and salvarLance sets
     * single cells.
     */
    private EddyTableModel eddyModel;

    /**
     * Builds the five grid columns: supplier, unit price, percent above the best price, total and
     * current state.
     */
    private void iniciarTabela() {
        tblItem = new JTable();
        eddyModel = new EddyTableModel() {

            @Override
            public void setValueAt(Object object, int lin, int col) {
                super.setValueAt(object, lin, col);
            }
        };
        tblItem.setFont(new Font("Dialog", 0, 11));
        scrlItem.setViewportView(tblItem);

        EddyTableModel.Column c = new EddyTableModel.Column();

        c.setColumn("Fornecedor");
        c.setAlign(JTextField.RIGHT);
        c.setDataType(Types.NUMERIC);

        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);

        c = new EddyTableModel.Column();

        c.setColumn("Preço Unitário");
        c.setAlign(JTextField.LEFT);
        c.setDataType(Types.VARCHAR);

        eddyModel.addColumn(c);

        c = new EddyTableModel.Column();

        c.setColumn("( % )");
        c.setAlign(JTextField.LEFT);
        c.setDataType(Types.VARCHAR);

        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);

        c = new EddyTableModel.Column();

        c.setColumn("Preço Total");
        c.setAlign(JTextField.RIGHT);
        c.setDataType(Types.NUMERIC);

        eddyModel.addColumn(c);

        c = new EddyTableModel.Column();

        c.setColumn("Estado atual");
        c.setAlign(JTextField.RIGHT);
        c.setDataType(Types.NUMERIC);

        eddyModel.addColumn(c);

        tblItem.setModel(eddyModel);

        // One width per column, in column order. A column added above also needs a width here, or
        // the loop indexes past the array.
        int[] tamanhoColunas = {230, 40, 40, 80, 40};

        for (int i = 0; i < tblItem.getColumnModel().getColumnCount(); i++) {
            tblItem.getColumnModel().getColumn(i).setPreferredWidth(tamanhoColunas[i]);
            tblItem.getColumnModel().getColumn(i).setCellRenderer(new EddyTableCellRenderer());
        }



    }

    public Callback getCallback() {
        return callback;
    }

    /**
     * Must be set before fechar runs to be notified. During construction it is still null, which
     * is why exibirProcesso defers its closes.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * This records one bid or decline for fornecedor_atual in OBTANIX_PREGAO_LANCE and updates
     * the grid. It then advances to the next supplier, round or item. The ultimo flag marks the
     * automatic final entry and suppresses all of the advancing logic.
     */
    private void salvarLance(boolean declinou, boolean ultimo) {

        String sql = "select max(id_pregao_lance) from obtanix_pregao_lance";
        
        // The key is the maximum plus one, read on transacao, so uncommitted entries count. With
        // an empty table the maximum is NULL, getInt returns 0 and the key is 1. Example: a
        // maximum of 41 gives 42. If the query fails, the key stays 1.
        int chave = 1;
        
        try {
            ResultSet qry = transacao.createEddyStatement().executeQuery(sql);
            qry.next();
            chave = qry.getInt(1) + 1;
            qry.getStatement().close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Double lance_total = 0.0;
        Double lance_unitario = 0.0;

        
        try {
            lance_total = txtLance.getDoubleValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // txtLance holds a total when julgar_total is set and a unit price otherwise. Example:
        // 500.00 typed with quantity 50 gives a unit value of 10.00; a unit of 10.00 with quantity
        // 50 gives a total of 500.00. A parse failure leaves 0.0, which is then saved.
        if( item_atual.julgar_total ) {

            lance_unitario = lance_total / item_atual.quantidade;

        } else {

            lance_unitario = lance_total;
            lance_total = lance_unitario * item_atual.quantidade;
        }

        SimpleDateFormat d = new SimpleDateFormat("HH:mm:ss");

        // STATUS 1 is a bid and 0 a decline. atualizarTabela queues the 1s and only lists the 0s.
        int status_declinou = 1;

        if( declinou )
            status_declinou = 0;

        sql = "insert into OBTANIX_PREGAO_LANCE (ID_PREGAO_LANCE, ID_PROCESSO_ITEM, ID_FORNECEDOR, \n" +
                "ID_ORGAO, DATA, HORA, VALOR_TOTAL, VALOR_UNITARIO, RODADA, STATUS)\n" +
                "VALUES (" + chave + ", " + item_atual.id_item + ", " + fornecedor_atual.id_fornecedor + ", " +
                Util.quotarStr(Global.Orgao.id) + ", " +
                Util.parseSqlDate(new Date(),acesso.getSgbd()) + ", " +
                Util.quotarStr(d.format(new Date())) + ", " +
                lance_total + ", " +
                lance_unitario + ", " +
                aux_rodada + ", " +
                status_declinou + ")";

        // With a phase, the row also carries FASE.
        if( fase != 0 ) {

                sql = "insert into OBTANIX_PREGAO_LANCE (ID_PREGAO_LANCE, ID_PROCESSO_ITEM, ID_FORNECEDOR, \n" +
                "ID_ORGAO, DATA, HORA, VALOR_TOTAL, VALOR_UNITARIO, RODADA, STATUS, FASE)\n" +
                "VALUES (" + chave + ", " + item_atual.id_item + ", " + fornecedor_atual.id_fornecedor + ", " +
                Util.quotarStr(Global.Orgao.id) + ", " +
                Util.parseSqlDate(new Date(),acesso.getSgbd()) + ", " +
                Util.quotarStr(d.format(new Date())) + ", " +
                lance_total + ", " +
                lance_unitario + ", " +
                aux_rodada + ", " +
                status_declinou + ", " +
                fase+")";
        }

        System.out.println(sql);
        
        try {

            EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
            s.executeUpdate(sql);

            s.close();

        } catch (Exception e) {

            // A bid that was not saved leaves the screen as it was.
            Util.erro("Falha ao gravar o lance.", e);
            return;
        }

        // The in-memory proposta follows the latest saved bid.
        fornecedor_atual.proposta = lance_unitario;

        // Only a bid moves preco_minimo, and the next limit is computed from it. A decline sets
        // currentSupplierDec, so proximoFornecedor keeps the limit as it is.
        if( !declinou ) {

            preco_minimo = lance_unitario;
            currentSupplierDec = false;

        } else
            currentSupplierDec = true;

        lance_atual++;

        // The automatic final entry skips all grid, queue and round changes.
        if( !ultimo ) {

            if (!declinou) {

                // vetor_fornecedores.size() - 1 is the current supplier's row. This holds because
                // the queue and the first grid rows share the same order and the queue shrinks
                // from its tail.
                eddyModel.setValueAt(Util.formatarDecimal("#,##0.0000", lance_total), vetor_fornecedores.size() - 1, 3);
                eddyModel.setValueAt(Util.formatarDecimal("#,##0.0000", lance_unitario), vetor_fornecedores.size() - 1, 1);

                try {

                    if( !item_atual.julgar_total )
                        eddyModel.setValueAt(((Double)(txtLance.getDoubleValue() / preco_minimo * 100 - 100)).toString() + "%", vetor_fornecedores.size() - 1, 2);
                    else
                        eddyModel.setValueAt(((Double)(txtLance.getDoubleValue() / (preco_minimo * item_atual.quantidade) * 100 - 100)).toString() + "%", vetor_fornecedores.size() - 1, 2);

                } catch (Exception e) {}

            } else {

                eddyModel.setValueAt("DECLINOU", vetor_fornecedores.size() - 1, 4);
                aux_declinaram++;
            }

            eddyModel.fireTableDataChanged();

            // The removal must follow the cell updates above, which rely on the old size.
            // Afterwards the new tail is the next bidder.
            vetor_fornecedores.removeElementAt(vetor_fornecedores.size() - 1);

            // The round ends when its last supplier has gone. atualizarTabela runs while
            // aux_rodada still names the finished round, so it loads that round's bids; only then
            // does the round advance. Example: round-1 bids of 9.80 and 9.50 give the queue [9.50,
            // 9.80], so the 9.80 bidder opens round 2 against a preco_minimo of 9.50.
            if (vetor_fornecedores.size() == 0) {

                atualizarTabela();
                proximoFornecedor();

                if( aux_rodada == 0 )
                    lbVoltarRodada.setEnabled(false);
                else
                    lbVoltarRodada.setEnabled(true);

                lbRodada.setText(++aux_rodada + "ª RODADA");

                lance_atual = 0;

            } else {

                proximoFornecedor();
            }

            // Bidding ends once all but one supplier have declined: with 4 suppliers, after 3
            // declines. With a single supplier, 0 ≥ 0 already holds after its first entry. The
            // remaining supplier's proposta goes into txtLance, and a snapshot is taken before it
            // is saved.
            if (aux_declinaram >= (numero_fornecedores - 1)) {

                if(item_atual.julgar_total)
                    txtLance.setValue(fornecedor_atual.proposta * item_atual.quantidade);
                else
                    txtLance.setValue(fornecedor_atual.proposta);
                
                atualizarItemMapa();
                
                // The final entry is written with declinou true, so its STATUS is 0, and with
                // ultimo true, so no grid or round change follows.
                salvarLance(true, true);

                PregaoClassificacaoFinal prg = new PregaoClassificacaoFinal(transacao, item_atual.id_item);
                prg.setVisible(true);
                
                // Both flags true opens the negotiation. encerrado without resultado closes the
                // item with status 1, not negotiated, and commits. Neither flag set restarts the
                // round without asking. resultado without encerrado leaves the screen as it is.
                if( prg.resultado && prg.encerrado ) {

                    abrirNegociacoes();

                } else if( !prg.resultado && prg.encerrado ) {

                    try {

                        EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
                        String sql_ = "UPDATE OBTANIX_PROCESSO_ITEM SET PREGAO_NEGOCIADO = 'N', \n" +
                                     "PREGAO_STATUS = " + 1 + " \n" +
                                     "WHERE ID_PROCESSO_ITEM = " + item_atual.id_item;

                        s.executeUpdate(sql_);
                        s.close();

                        transacao.commit();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    vetor_itens.removeElementAt(0);
                    currentSupplierDec = false;

                    proximoItem();
                    preencherTabela();
                    proximoFornecedor();

                } else if( !prg.resultado && !prg.encerrado ) {

                    atualizarRodadas(-1);
                }
            }
        }
    }

    /**
     * Marks the item with status 1, not negotiated, without committing. It then opens
     * PregaoNegociacao in a modal dialog together with a savepoint. Once the dialog closes, the
     * item is removed and the next one is loaded.
     */
    private void abrirNegociacoes() {
        
        try {

            EddyStatement s = new EddyStatement(transacao, transacao.getSgbd());
            String sql = "update obtanix_processo_item set pregao_status = 1, \n" +
                        "pregao_negociado = 'N' \n" +
                        "where id_processo_item = " + item_atual.id_item;
            s.executeUpdate(sql);
            s.close();

            // The savepoint is taken after the status update, so rolling back to it keeps the
            // update.
            Savepoint sav_before_negotiation  = transacao.setSavepoint();

            final JDialog dlg = new JDialog();

            dlg.setModal(true);
            dlg.setTitle("Etapa de Negociações");
            dlg.setSize(850, 600);

            //Obter a resolucao da tela
            Dimension dimension = dlg.getToolkit().getScreenSize();

            // Centres the dialog. Example: on a 1920×1080 screen, x = (1920 − 850) / 2 = 535 and y
            // = (1080 − 600) / 2 = 240.
            int x = (int)((dimension.getWidth() - dlg.getSize().getWidth())/2);
            int y = (int)((dimension.getHeight() - dlg.getSize().getHeight())/2);

            dlg.setLocation(x, y);

            Callback callback = new Callback() {

                public void acao() {
                    dlg.dispose();
                }
            };

            PregaoNegociacao pnl = new PregaoNegociacao(acesso, transacao, valorChavePrimaria, item_atual, sav_before_negotiation, false);
            pnl.setCallback(callback);

            dlg.setContentPane(pnl);

            // setVisible blocks because the dialog is modal. The code below runs only after the
            // panel's callback disposes it or the dialog is closed.
            dlg.setVisible(true);

        } catch (Exception e) {

            e.printStackTrace();
        }

        // These lines follow the catch, so the item is removed even if opening the negotiation
        // failed.
        vetor_itens.removeElementAt(0);
        currentSupplierDec = false;

        proximoItem();
        preencherTabela();
        proximoFornecedor();
    }

    /**
     * Rebuilds the grid and queue from saved entries. First come the bids (STATUS 1) of round
     * aux_rodada, lowest total first. Then come the item's declines (STATUS 0) from any round,
     * which are shown but not queued. The caller sets aux_rodada to the round it wants read.
     */
    private void atualizarTabela() {

        eddyModel.clearRows();
        vetor_fornecedores.removeAllElements();

        // atualizar a tabela com os ultimos lances
        
        String sql = "select F.nome, LC.VALOR_UNITARIO, F.ID_FORNECEDOR \n" +
                     "from obtanix_pregao_lance LC"+
                     (acesso.getSgbd().equals("sqlserver")?
                                " inner join fornecedor f on (lc.id_fornecedor = f.id_fornecedor and lc.id_orgao = f.id_orgao)":
                                ", fornecedor F ")+
                     "\nwhere LC.ID_ORGAO = F.ID_ORGAO" +
                     "\nand LC.ID_FORNECEDOR = F.ID_FORNECEDOR" +
                     "\nand LC.ID_PROCESSO_ITEM = " + item_atual.id_item +
                     "\nand LC.rodada = " + aux_rodada +
                     "\nand LC.status = 1"+
                     "\norder by LC.VALOR_TOTAL, lc.data desc, lc.hora desc";

        System.out.println(sql);
      
        double valor_minimo = 0;
        Double d = 100.0;
        
        try {
            ResultSet rs = transacao.createEddyStatement().executeQuery(sql);
            while (rs.next()) {

                EddyTableModel.Row r = eddyModel.addRow();

                r.setCellData(0, rs.getString(1));
                r.setCellData(1, Util.formatarDecimal("#,##0.0000", rs.getDouble(2)));

                // Same base rule as preencherTabela, but here the percent is formatted with four
                // decimals.
                if (valor_minimo == 0) {

                    r.setCellData(2, 0);
                    valor_minimo = rs.getDouble(2);
                    preco_minimo = Util.truncarValor(valor_minimo, 4);

                } else {
                    d = (rs.getDouble(2) / valor_minimo * 100) - 100;
                    String s = Util.formatarDecimal("#,##0.0000", d) + "%";
                    r.setCellData(2, s);
                }

                d = 100.0;

                // The total is the unit bid multiplied by the item quantity.
                r.setCellData(3, Util.formatarDecimal("#,##0.0000", rs.getDouble(2) * item_atual.quantidade));
                FORNECEDOR F = new FORNECEDOR(rs.getInt(3), rs.getString(1), rs.getDouble(2), false);
                vetor_fornecedores.add(F);

                System.out.println("ADICIONADO FORNECEDOR");
                
                r.setCellData(4, "ATIVO");
            }

            rs.getStatement().close();

            eddyModel.fireTableDataChanged();

        } catch (SQLException ex) {

            throw new RuntimeException(ex);
        }

        // atualizar a tabela com os declinantes
        
        sql = "select F.nome, LC.VALOR_UNITARIO, F.ID_FORNECEDOR \n" +
                     "from obtanix_pregao_lance LC"+
                     (acesso.getSgbd().equals("sqlserver")?
                                " inner join fornecedor f on (LC.id_fornecedor = f.id_fornecedor and LC.id_orgao = f.id_orgao)":
                                ", fornecedor F ")+
                     "\nwhere LC.ID_ORGAO = F.ID_ORGAO" +
                     "\nand LC.ID_FORNECEDOR = F.ID_FORNECEDOR" +
                     "\nand LC.ID_PROCESSO_ITEM = " + item_atual.id_item +
                     "\nand LC.status = " + 0 +
                     "\norder by LC.VALOR_TOTAL";

        System.out.println(sql);

        try {
            ResultSet rs = transacao.createEddyStatement().executeQuery(sql);
            while (rs.next()) {

                EddyTableModel.Row r = eddyModel.addRow();

                r.setCellData(0, rs.getString(1));
                r.setCellData(1, Util.formatarDecimal("#,##0.0000", rs.getDouble(2)));

                // If the round has no bids, the first decline becomes the base and sets
                // preco_minimo.
                if (valor_minimo == 0) {
                    r.setCellData(2, 0);
                    valor_minimo = rs.getDouble(2);
                    preco_minimo = Util.truncarValor(valor_minimo, 4);

                } else {
                    d = (rs.getDouble(2) / valor_minimo * 100) - 100;
                    String s = Util.formatarDecimal("#,##0.0000", d) + "%";
                    r.setCellData(2, s);
                }

                d = 100.0;

                r.setCellData(3, Util.parseSqlToBrFloat(rs.getDouble(2) * item_atual.quantidade));
                
                // Declined suppliers get a row but no queue entry, so they take no further part.
                // Their rows lie past the queue size, where salvarLance never writes.
                r.setCellData(4, "DECLINOU");
            }

            rs.getStatement().close();

            eddyModel.fireTableDataChanged();

        } catch (SQLException ex) {

            throw new RuntimeException(ex);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        pnlTopo = new JPanel();
        jLabel8 = new JLabel();
        jSeparator6 = new JSeparator();
        pnlCentro = new JPanel();
        jLabel3 = new JLabel();
        txtCodigo = new JTextField();
        scrlItem = new JScrollPane();
        txtObjeto = new JTextField();
        jLabel4 = new JLabel();
        txtModalidade = new JTextField();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        lbRodada = new JLabel();
        jScrollPane1 = new JScrollPane();
        lbItem = new JTextPane();
        pnlBaixo = new JPanel();
        jSeparator5 = new JSeparator();
        btnCancelar = new JButton();
        jPanel2 = new JPanel();
        lblConfirmaLance = new EddyLinkLabel();
        lblDeclina = new EddyLinkLabel();
        lbReiniciarRodada = new EddyLinkLabel();
        lbVoltarRodada = new EddyLinkLabel();
        lblReclassificar = new EddyLinkLabel();
        lblFracassar = new EddyLinkLabel();
        jPanel1 = new JPanel();
        txtLance = new EddyNumericField();
        lbProposta = new JLabel();
        lbPrecoMinimo = new JLabel();
        lbValorLimite = new JLabel();
        jSeparator2 = new JSeparator();
        jSeparator3 = new JSeparator();
        jSeparator4 = new JSeparator();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        jLabel13 = new JLabel();
        jLabel14 = new JLabel();
        jSeparator1 = new JSeparator();
        lbCriterio = new JLabel();
        jLabel7 = new JLabel();
        lbFornecedor = new JLabel();
        jLabel9 = new JLabel();

        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                formFocusGained(evt);
            }
        });
        // pnlTopo goes north with the title, pnlCentro in the centre with the process fields,
        // round and grid, and pnlBaixo south with the bid values and actions.
        setLayout(new BorderLayout());

        pnlTopo.setBackground(new Color(250, 250, 255));
        pnlTopo.setPreferredSize(new Dimension(100, 23));

        jLabel8.setFont(new Font("Bitstream Vera Sans", 1, 11));
        jLabel8.setText("Lances Verbais");

        jSeparator6.setBackground(new Color(238, 238, 238));
        jSeparator6.setForeground(new Color(0, 102, 0));

        GroupLayout pnlTopoLayout = new GroupLayout(pnlTopo);
        pnlTopo.setLayout(pnlTopoLayout);
        pnlTopoLayout.setHorizontalGroup(
            pnlTopoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addContainerGap(642, Short.MAX_VALUE))
            .add(jSeparator6, GroupLayout.DEFAULT_SIZE, 725, Short.MAX_VALUE)
        );
        pnlTopoLayout.setVerticalGroup(
            pnlTopoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlTopoLayout.createSequentialGroup()
                .add(jLabel8)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator6, GroupLayout.DEFAULT_SIZE, 3, Short.MAX_VALUE))
        );

        add(pnlTopo, BorderLayout.NORTH);

        pnlCentro.setBackground(new Color(250, 250, 255));

        jLabel3.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel3.setText("Processo:");

        txtCodigo.setEditable(false);
        txtCodigo.setFont(new Font("Bitstream Vera Sans", 0, 12));
        txtCodigo.setName("");
        txtCodigo.setPreferredSize(new Dimension(128, 21));

        scrlItem.setBackground(new Color(250, 250, 250));

        txtObjeto.setEditable(false);
        txtObjeto.setFont(new Font("Bitstream Vera Sans", 0, 12));
        txtObjeto.setName("");
        txtObjeto.setPreferredSize(new Dimension(128, 21));

        jLabel4.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel4.setText("Modalidade:");

        txtModalidade.setEditable(false);
        txtModalidade.setFont(new Font("Bitstream Vera Sans", 0, 12));
        txtModalidade.setName("");
        txtModalidade.setPreferredSize(new Dimension(128, 21));

        jLabel5.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel5.setText("Item:");

        jLabel6.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel6.setText("Rodada:");

        lbRodada.setFont(new Font("Tahoma", 1, 13));
        lbRodada.setForeground(new Color(102, 0, 0));
        // Placeholder text; the constructor and preencherTabela replace it with the round.
        lbRodada.setText("Item:");
        lbRodada.setName("");

        lbItem.setFont(new Font("Tahoma", 1, 13));
        lbItem.setForeground(new Color(102, 0, 0));
        jScrollPane1.setViewportView(lbItem);

        GroupLayout pnlCentroLayout = new GroupLayout(pnlCentro);
        pnlCentro.setLayout(pnlCentroLayout);
        pnlCentroLayout.setHorizontalGroup(
            pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(scrlItem)
                    .add(pnlCentroLayout.createSequentialGroup()
                        .add(pnlCentroLayout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jLabel5)
                            .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING, false)
                                .add(GroupLayout.TRAILING, jLabel3)
                                .add(jLabel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .add(jLabel6))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(txtModalidade, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(pnlCentroLayout.createSequentialGroup()
                                .add(txtCodigo, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(txtObjeto, GroupLayout.DEFAULT_SIZE, 547, Short.MAX_VALUE))
                            .add(lbRodada, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(jScrollPane1))))
                .addContainerGap())
        );
        pnlCentroLayout.setVerticalGroup(
            pnlCentroLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlCentroLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(txtCodigo, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                    .add(txtObjeto, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(txtModalidade, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(jLabel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 44, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlCentroLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel6)
                    .add(lbRodada))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(scrlItem, GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)
                .addContainerGap())
        );

        add(pnlCentro, BorderLayout.CENTER);

        pnlBaixo.setBackground(new Color(250, 250, 255));

        jSeparator5.setBackground(new Color(238, 238, 238));
        jSeparator5.setForeground(new Color(0, 102, 0));

        btnCancelar.setBackground(new Color(204, 204, 204));
        btnCancelar.setFont(new Font("Bitstream Vera Sans", 0, 11));
        btnCancelar.setMnemonic('C');
        btnCancelar.setText("Sair");
        btnCancelar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelarActionPerformed(evt);
            }
        });

        jPanel2.setBackground(new Color(255, 255, 255));
        jPanel2.setBorder(BorderFactory.createTitledBorder(null, "Lances", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Bitstream Vera Sans", 1, 11)));

        lblConfirmaLance.setBackground(new Color(255, 255, 255));
        lblConfirmaLance.setIcon(new ImageIcon(getClass().getResource("/img/Confirmar.png")));
        lblConfirmaLance.setText("Confirma Lance");
        lblConfirmaLance.setFont(new Font("Bitstream Vera Sans", 1, 10));
        lblConfirmaLance.setName("");
        lblConfirmaLance.setOpaque(false);
        lblConfirmaLance.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                lblConfirmaLanceMouseClicked(evt);
            }
        });

        lblDeclina.setBackground(new Color(255, 255, 255));
        lblDeclina.setIcon(new ImageIcon(getClass().getResource("/img/not_ok.gif")));
        lblDeclina.setText("Declina");
        lblDeclina.setFont(new Font("Bitstream Vera Sans", 1, 10));
        lblDeclina.setName("");
        lblDeclina.setOpaque(false);
        lblDeclina.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                lblDeclinaMouseClicked(evt);
            }
        });

        lbReiniciarRodada.setBackground(new Color(255, 255, 255));
        lbReiniciarRodada.setIcon(new ImageIcon(getClass().getResource("/img/Recycle.gif")));
        lbReiniciarRodada.setText("Reiniciar Rodada");
        lbReiniciarRodada.setFont(new Font("Bitstream Vera Sans", 1, 10));
        lbReiniciarRodada.setName("");
        lbReiniciarRodada.setOpaque(false);
        lbReiniciarRodada.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                lbReiniciarRodadaMouseClicked(evt);
            }
        });

        lbVoltarRodada.setBackground(new Color(255, 255, 255));
        lbVoltarRodada.setIcon(new ImageIcon(getClass().getResource("/img/back-icon.gif")));
        lbVoltarRodada.setText("Voltar Rodada");
        lbVoltarRodada.setFont(new Font("Bitstream Vera Sans", 1, 10));
        lbVoltarRodada.setName("");
        lbVoltarRodada.setOpaque(false);
        lbVoltarRodada.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                lbVoltarRodadaMouseClicked(evt);
            }
        });

        lblReclassificar.setBackground(new Color(255, 255, 255));
        lblReclassificar.setIcon(new ImageIcon(getClass().getResource("/img/iClassificacao.gif")));
        lblReclassificar.setText("Reclassificar");
        lblReclassificar.setFont(new Font("Bitstream Vera Sans", 1, 10));
        lblReclassificar.setName("");
        lblReclassificar.setOpaque(false);
        lblReclassificar.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                lblReclassificarMouseClicked(evt);
            }
        });

        lblFracassar.setBackground(new Color(255, 255, 255));
        lblFracassar.setIcon(new ImageIcon(getClass().getResource("/img/not_ok.gif")));
        lblFracassar.setText("Fracassar");
        lblFracassar.setFont(new Font("Bitstream Vera Sans", 1, 10));
        lblFracassar.setName("");
        lblFracassar.setOpaque(false);
        lblFracassar.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                lblFracassarMouseClicked(evt);
            }
        });

        // The confirm, decline, reclassify and fail actions sit on the left; restart and back sit
        // on the right after a flexible gap.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(lblConfirmaLance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lblDeclina, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lblReclassificar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lblFracassar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(lbReiniciarRodada, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lbVoltarRodada, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(lblDeclina, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(lblConfirmaLance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(lblReclassificar, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
                        .add(lblFracassar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(lbVoltarRodada, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(lbReiniciarRodada, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(12, Short.MAX_VALUE))
        );

        jPanel1.setBackground(new Color(250, 250, 255));
        jPanel1.setBorder(new LineBorder(new Color(0, 0, 102), 1, true));

        // Four decimals, matching the "#,##0.0000" format used by the labels and the grid.
        txtLance.setDecimalFormat("#,##0.0000");
        txtLance.setFont(new Font("Tahoma", 0, 15));
        txtLance.setMaximumFractionDigits(4);
        txtLance.setName("");

        lbProposta.setFont(new Font("Bitstream Vera Sans", 1, 15));
        lbProposta.setForeground(new Color(0, 0, 102));
        lbProposta.setHorizontalAlignment(SwingConstants.CENTER);
        lbProposta.setText("Item:");
        lbProposta.setName("");

        lbPrecoMinimo.setFont(new Font("Bitstream Vera Sans", 1, 15));
        lbPrecoMinimo.setForeground(new Color(0, 0, 102));
        lbPrecoMinimo.setHorizontalAlignment(SwingConstants.CENTER);
        lbPrecoMinimo.setText("Item:");
        lbPrecoMinimo.setName("");

        lbValorLimite.setFont(new Font("Bitstream Vera Sans", 1, 15));
        lbValorLimite.setForeground(new Color(0, 0, 102));
        lbValorLimite.setHorizontalAlignment(SwingConstants.CENTER);
        lbValorLimite.setText("Item:");
        lbValorLimite.setName("");

        jSeparator2.setForeground(new Color(0, 51, 102));
        jSeparator2.setOrientation(SwingConstants.VERTICAL);
        jSeparator2.setPreferredSize(new Dimension(60, 20));

        jSeparator3.setForeground(new Color(0, 51, 102));
        jSeparator3.setOrientation(SwingConstants.VERTICAL);

        jSeparator4.setForeground(new Color(0, 51, 102));
        jSeparator4.setOrientation(SwingConstants.VERTICAL);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // txtLance is followed by the proposal, best-price and limit labels, divided by vertical
        // separators. Their headings, jLabel11 to jLabel14, sit in pnlBaixo above them.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(79, 79, 79)
                .add(txtLance, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(jSeparator2, GroupLayout.PREFERRED_SIZE, 8, GroupLayout.PREFERRED_SIZE)
                .add(2, 2, 2)
                .add(lbProposta, GroupLayout.DEFAULT_SIZE, 141, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator3, GroupLayout.PREFERRED_SIZE, 11, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lbPrecoMinimo, GroupLayout.DEFAULT_SIZE, 143, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jSeparator4, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lbValorLimite, GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jSeparator2, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
            .add(jSeparator3, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
            .add(jSeparator4, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(lbProposta, GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE))
                    .add(2, jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(lbValorLimite, GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE))
                    .add(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(lbPrecoMinimo, GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(25, 25, 25)
                        .add(txtLance, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(0, 10, Short.MAX_VALUE)))
                .addContainerGap())
        );

        jLabel11.setFont(new Font("Bitstream Vera Sans", 1, 14));
        jLabel11.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel11.setText("Valor do Lance (R$):");

        jLabel12.setFont(new Font("Bitstream Vera Sans", 1, 14));
        jLabel12.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel12.setText("Valor da Proposta:");

        jLabel13.setFont(new Font("Bitstream Vera Sans", 1, 14));
        jLabel13.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel13.setText("Menor Preço:");

        jLabel14.setFont(new Font("Bitstream Vera Sans", 1, 14));
        jLabel14.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel14.setText("Lance Mínimo:");

        lbCriterio.setFont(new Font("Bitstream Vera Sans", 0, 10));
        lbCriterio.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder until proximoItem sets the criterion text. proximoFornecedor reads that
        // text's length to choose unit or total display, so rewording either text changes that
        // choice.
        lbCriterio.setText("ITEM");

        jLabel7.setFont(new Font("Bitstream Vera Sans", 0, 11));
        jLabel7.setText("FORNECEDOR:");

        lbFornecedor.setFont(new Font("Bitstream Vera Sans", 1, 12));
        lbFornecedor.setForeground(new Color(0, 0, 102));
        lbFornecedor.setText("Item:");
        lbFornecedor.setName("");

        jLabel9.setFont(new Font("Bitstream Vera Sans", 1, 10));
        jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel9.setText("Critério de Julgamento");

        GroupLayout pnlBaixoLayout = new GroupLayout(pnlBaixo);
        pnlBaixo.setLayout(pnlBaixoLayout);
        pnlBaixoLayout.setHorizontalGroup(
            pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlBaixoLayout.createSequentialGroup()
                .add(pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pnlBaixoLayout.createSequentialGroup()
                        .addContainerGap()
                        .add(btnCancelar, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE))
                    .add(pnlBaixoLayout.createSequentialGroup()
                        .add(372, 372, 372)
                        .add(pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING, false)
                            .add(GroupLayout.TRAILING, jLabel9, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(GroupLayout.TRAILING, lbCriterio, GroupLayout.DEFAULT_SIZE, 191, Short.MAX_VALUE))))
                .add(162, 162, 162))
            .add(pnlBaixoLayout.createSequentialGroup()
                .add(pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(jSeparator5, GroupLayout.DEFAULT_SIZE, 719, Short.MAX_VALUE)
                    .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 719, Short.MAX_VALUE))
                .addContainerGap())
            .add(pnlBaixoLayout.createSequentialGroup()
                .addContainerGap()
                .add(pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(pnlBaixoLayout.createSequentialGroup()
                        .add(jLabel11, GroupLayout.DEFAULT_SIZE, 170, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabel12, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabel13, GroupLayout.DEFAULT_SIZE, 170, Short.MAX_VALUE)
                        .add(6, 6, 6)
                        .add(jLabel14, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)
                        .add(18, 18, 18))
                    .add(pnlBaixoLayout.createSequentialGroup()
                        .add(jLabel7)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(lbFornecedor)
                        .addContainerGap(605, Short.MAX_VALUE))
                    .add(GroupLayout.TRAILING, pnlBaixoLayout.createSequentialGroup()
                        .add(pnlBaixoLayout.createParallelGroup(GroupLayout.TRAILING)
                            .add(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(GroupLayout.LEADING, jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .add(20, 20, 20))))
        );
        pnlBaixoLayout.setVerticalGroup(
            pnlBaixoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pnlBaixoLayout.createSequentialGroup()
                .add(jLabel9)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(lbCriterio)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlBaixoLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel7)
                    .add(lbFornecedor))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pnlBaixoLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel11)
                    .add(jLabel12)
                    .add(jLabel13)
                    .add(jLabel14))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jSeparator5, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnCancelar)
                .addContainerGap())
        );

        add(pnlBaixo, BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancelar;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    public EddyLinkLabel lblDeclina;
    public EddyLinkLabel lblConfirmaLance;
    public EddyLinkLabel lblReclassificar;
    public EddyLinkLabel lblFracassar;
    private JLabel lbCriterio;
    private JLabel lbFornecedor;
    private JTextPane lbItem;
    private JLabel lbPrecoMinimo;
    private JLabel lbProposta;
    public EddyLinkLabel lbReiniciarRodada;
    /**
     * Shows aux_rodada. preencherTabela, salvarLance and atualizarRodadas update it.
     */
    private JLabel lbRodada;
    /**
     * Shows lance_permitido as proximoFornecedor last set it.
     */
    private JLabel lbValorLimite;
    /**
     * Disabled when an item starts or round 1 is restored, and enabled again once a round has
     * ended or an earlier round is restored.
     */
    public EddyLinkLabel lbVoltarRodada;
    private JPanel pnlBaixo;
    private JPanel pnlCentro;
    private JPanel pnlTopo;
    private JScrollPane scrlItem;
    private JTextField txtCodigo;
    /**
     * Holds a unit amount, or a total when the item's julgar_total is set. lblDeclina and the
     * final entry write the supplier's proposta into it before salvarLance reads it.
     */
    private EddyNumericField txtLance;
    private JTextField txtModalidade;
    private JTextField txtObjeto;
    // End of variables declaration//GEN-END:variables
}
